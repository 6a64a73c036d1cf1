package yo.lib.mp.model.landscape.ui;

/**
 * An item of the landscape's surprise menu.
 */
public class LandscapeSurpriseMenuItem {
    /**
     * The surprise's id: the special event the landscape plays when the item is chosen.
     */
    public final String id;
    public final String label;
    private final String emoji;

    public LandscapeSurpriseMenuItem(String id, String label, String emoji) {
        this.id = id;
        this.label = label;
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
