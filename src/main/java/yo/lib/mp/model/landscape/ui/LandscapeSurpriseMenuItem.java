package yo.lib.mp.model.landscape.ui;

/**
 * An item of the landscape's surprise menu.
 */
public class LandscapeSurpriseMenuItem {
    public final String label;
    private final String emoji;

    public LandscapeSurpriseMenuItem(String label, String emoji) {
        this.label = label;
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
