/*
 * Drives the sea's animated water: it sizes the water area, sets up a perspective wave sheet and
 * an optional moon-reflection sheet, and scales wave amplitude with wind speed. It also owns a
 * looping wave sound, created only when a sound manager exists, and every sound path checks that
 * field for null first. The sound plays while attached and is enabled only while the part plays
 * and the air is not freezing.
 */
package seaside;

import app.graphics.math.SoundClip;
import app.graphics.math.SoundManager;
import app.audio.sound.SoundPoolSound;
import rs.lib.mp.pixi.BaseTexture;
import app.util.FadeMath;
import rs.lib.mp.pixi.Rectangle;

import yo.lib.gl.effects.water.animated.WaveSheet;
import yo.lib.gl.stage.landscape.parts.AnimatedWaterPart;
import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.weather.MomentWeather;

public class SeaWaterPart extends AnimatedWaterPart {

    /**
     * Water area in unscaled art units; doInitWater multiplies each field by the vector scale.
     */
    private static final Rectangle waterBounds = new Rectangle(72, 10, 890, 79);

    private SoundPoolSound waveSound;

    public SeaWaterPart() {
        super("waterPart_mc", "beacon_mc");
    }

    private void updateWaveSound() {
        if (waveSound == null) return;
        MomentWeather weather = context.getWeather();
        float temperature = weather.temperature.value;
        // NaN means an unknown temperature and keeps the sound on; otherwise it must be above -2,
        // so -1 enables it and -2 disables it.
        boolean enabled = isPlay() && (Float.isNaN(temperature) || temperature > -2);
        waveSound.setEnabled(enabled);
    }

    @Override
    protected void doAttach() {
        super.doAttach();
        // The enabled state is set before playback starts, so a paused or frozen scene starts the
        // loop already disabled.
        if (waveSound != null) {
            updateWaveSound();
            waveSound.setPlaying(true);
        }
    }

    @Override
    protected void doDetach() {
        if (waveSound != null) {
            waveSound.setPlaying(false);
        }
        super.doDetach();
    }

    @Override
    protected void doDispose() {
        SoundClip sound = this.waveSound;
        if (sound != null) {
            sound.dispose();
        }
    }

    @Override
    protected void doInit() {
        super.doInit();
        SoundManager soundManager = getSoundManager();
        if (soundManager != null) {
            waveSound = new SoundPoolSound(soundManager, "yolib/waves_loop_1.ogg");
            waveSound.layer = 5;
            waveSound.setSpeed(0.2f);
        }

    }

    @Override
    protected void doInitWater() {
        float ldScale = getVectorScale();

        Rectangle bounds = waterBounds;
        // At vector scale 2 the rectangle becomes (144, 20, 1780, 158).
        Rectangle rect = new Rectangle(bounds.getX() * ldScale, bounds.getY() * ldScale, bounds.getWidth() * ldScale, bounds.getHeight() * ldScale);
        water.setBounds(rect);

        setDistanceRange(400, 1500);

        CoreStage stage = CoreStage.getThreadInstance();
        BaseTexture texture = stage.getCoreTexturesRepo().waveTextureTask.requireBaseTexture();
        WaveSheet sheet = new WaveSheet(texture);
        sheet.setName("sea wave sheet");
        water.setWaveSheet(sheet);
        // Screen-space values (wave scale, eye Y, X, front width) are multiplied by the vector
        // scale, while the Z depths and focal length stay unscaled.
        sheet.setWaveIdentityScale(6 * ldScale);
        sheet.periodMs = 2000;
        sheet.waveShiftXDiameter = 20;
        sheet.setFocalLength(200);
        sheet.setEyeY(300 * ldScale);
        sheet.setX(500 * ldScale);
        sheet.setFrontScreenWidth(400 * ldScale);
        sheet.setFrontZ(400);
        sheet.setBackZ(1700);

        if (toShowMoonWaves) {
            // The moon sheet is derived from the main sheet and then given a front width of 20
            // scaled units, against the main sheet's 400.
            WaveSheet waveSheet = createMoonWaveSheetFromSource(sheet);
            waveSheet.setName("sea Moon wave sheet");
            waveSheet.setFrontScreenWidth(20 * ldScale);
            waveSheet.setBackZ(1700);
            water.setMoonWaveSheet(waveSheet);
        }
    }

    @Override
    protected void doPlay(boolean value) {
        super.doPlay(value);
        if (waveSound != null) {
            updateWaveSound();
        }
    }

    @Override
    protected void doUpdateMoonWaveSheet(WaveSheet sheet) {
        float windSpeed = this.context.getWindSpeed();
        float windSpeedSquared = windSpeed * windSpeed;
        // Amplitude follows the square of wind speed over the range 0 to 20 squared, mapped to 0.4
        // to 0.7, so light winds move it little.
        float amplitude = FadeMath.map(windSpeedSquared, 0, (float)Math.pow(20, 2), 0.4f, 0.7f);
        float density = FadeMath.map(windSpeedSquared, 0, (float)Math.pow(20, 2), 0.01f, 0.02f);
        boolean noWaveTemperature = this.isNoWaveTemperature();
        sheet.setDensity(0.0005f);
        sheet.setAmplitude(amplitude);
    }

    @Override
    protected void doUpdateWaveSheet() {
        WaveSheet waveSheet = water.getWaveSheet();
        if (waveSheet == null) return;
        float windSpeed = this.context.getWindSpeed();
        float windSpeedSquared = windSpeed * windSpeed;
        float density = FadeMath.map(windSpeedSquared, 0, (float)Math.pow(15, 2), 0.0001f, 0.0002f);
        // Same squared-wind mapping as the moon sheet, but the amplitude spans 0.5 to 1.
        float amplitude = FadeMath.map(windSpeedSquared, 0, (float)Math.pow(20, 2), 0.5f, 1f);
        waveSheet.setDensity(0.00004f);
        waveSheet.setAmplitude(amplitude);

        // Each wave update also re-reads the temperature and refreshes the sound's enabled state.
        if (waveSound != null) {
            updateWaveSound();
        }
    }


}
