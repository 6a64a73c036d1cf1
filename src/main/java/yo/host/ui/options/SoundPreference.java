/*
 * Preference row holding a volume seek bar that plays a rain sound as a preview while the user
 * adjusts it. Starting a drag begins playback and restarts an idle timer, and that timer's tick
 * stops the clip. Each progress change maps progress/100 to the sound manager volume. The sound
 * manager and clip are created on first playback and freed by releaseSound, which
 * onPrepareForRemoval also calls before disposing the timer. savedProgress carries the value
 * across rebinds and holds it while no view exists.
 */
package yo.host.ui.options;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.compat.ContextKtKt;
import android.content.res.TypedArray;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.graphics.math.SoundManager;
import app.audio.sound.SoundPoolSound;

import app.time.IdleTimer;

import ui.ViewUtils;

import yo.app.R;

public class SoundPreference extends Preference {
	private SeekBar soundSeekBar;
	private TextView soundNameView;
	private SoundManager soundManager;
	private SoundPoolSound soundClip;
	/**
	 * Progress changes go to updateVolume whether they come from touch or from setProgress; only
	 * the start of a touch drag starts playback.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			updateVolume();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			startPlayback();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};
	// Stops the preview sound once the timer fires
	private EventListener<Event> timerListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (soundClip != null) soundClip.setPlaying(false);
		}
	};
	/**
	 * Value reported while no seek bar is bound, and the value copied from the old seek bar to the
	 * new one on rebind.
	 */
	private int savedProgress = 0;
	/**
	 * Created in onBindViewHolder, so startPlayback must not run before the first bind;
	 * setProgress and the seek bar listener only reach it once a bar is bound.
	 */
	private IdleTimer progressTimer;

	public SoundPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	private void updateVolume() {
		if (soundClip == null) return;
		// Maps progress to a fraction, e.g. progress 60 gives a volume of 0.6f.
		float volume = soundSeekBar.getProgress() / 100.0f;
		soundManager.setVolume(volume);
	}

	private void startPlayback() {
		if (soundManager == null) {
			soundManager = new SoundManager("sound");
			updateVolume();
		}

		if (soundClip == null) {
			soundClip = new SoundPoolSound(soundManager, "yolib/rain_universal1.ogg");
			soundClip.setVolume(0.6f);
		}

		soundClip.setPlaying(true);
		// Reset then start restarts the countdown, so each new drag pushes back the tick that
		// stops the clip.
		progressTimer.reset();
		progressTimer.start();

	}

	/**
	 * Stops and disposes the clip before releasing the manager it was built on; both fields are
	 * nulled so the next startPlayback creates fresh ones.
	 */
	public void releaseSound() {
		if (soundClip != null) {
			soundClip.setPlaying(false);
			soundClip.dispose();
			soundClip = null;
		}
		if (soundManager != null) {
			soundManager.release();
			soundManager = null;
		}
	}

	/**
	 * Before the first bind there is no seek bar, so the stored value is returned.
	 */
	public int getProgress() {
		if (soundSeekBar == null) return savedProgress;
		return soundSeekBar.getProgress();
	}

	/**
	 * Always stores the value, but moves the bar and plays the preview only when bound and the
	 * value differs; e.g. with the bar at 40, setProgress(40) stores 40 and plays nothing.
	 */
	public void setProgress(int progress) {
		setSavedProgress(progress);
		if (soundSeekBar == null) return;
		if (soundSeekBar.getProgress() == progress) return;
		soundSeekBar.setProgress(progress);
		startPlayback();
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		View view = holder.itemView;
		// On rebind the old bar's progress is kept and its listener detached, so the old view no
		// longer drives the volume.
		if (soundSeekBar != null) {
			savedProgress = soundSeekBar.getProgress();
			soundSeekBar.setOnSeekBarChangeListener(null);
		}
		soundSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
		// Progress is restored before the listener is attached, so restoring it does not call
		// updateVolume.
		soundSeekBar.setProgress(savedProgress);
		soundSeekBar.setOnSeekBarChangeListener(seekBarListener);
		soundSeekBar.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Leave key handling to the default behaviour
				return false;
			}
		});

		soundNameView = (TextView) view.findViewById(R.id.soundName);
		soundNameView.setText(getTitle());
		// On Android 12 and later the title takes the accent color of the device default DayNight
		// theme, with 0 as the fallback if the attribute is missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			TypedArray a = ContextKtKt.obtainStyledAttributes(getContext(),
					android.R.style.Theme_DeviceDefault_DayNight, new int[]{
							android.R.attr.colorAccent
					});
			int color = a.getColor(0, 0);
			a.recycle();
			soundNameView.setTextColor(color);
		}
		ViewUtils.setVisible(soundNameView, false);

		progressTimer = new IdleTimer(5000L, 1);
		progressTimer.getTickEvent().add(timerListener);
	}

	public void setSavedProgress(int progress) {
		if (savedProgress == progress) return;
		savedProgress = progress;
	}

	@Override
	protected void onPrepareForRemoval() {
		super.onPrepareForRemoval();
		releaseSound();
		if (progressTimer != null) {
			progressTimer.getTickEvent().remove(timerListener);
			progressTimer.dispose();
			progressTimer = null;
		}
	}

	public SoundPreference(Context context) {
		super(context);
	}
}
