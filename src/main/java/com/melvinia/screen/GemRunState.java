package com.melvinia.screen;

import net.minecraft.util.Mth;

/**
 * Shared slide-in / idle / slide-out timing for the Results gem runs. Subclasses add their own
 * per-run data and drawing on top of the clocks, presence and sound cues kept here.
 */
abstract class GemRunState implements GemRun {
	/** Slide duration in ticks. */
	static final float SLIDE = 6.0f;
	/** Fade-in time of the new row, in ticks. */
	static final float TEXT_IN = 5.0f;

	/** Ambient animation clock, in ticks. */
	float animTime = 0.0f;
	float prevAnimTime = 0.0f;

	/** Interpolated presence of the run. */
	float presence = 0.0f;
	float prevPresence = 0.0f;

	boolean running = false;
	/** Elapsed ticks; drives the slide timing. */
	int ticks = 0;
	/** Tick at which the runs start to slide out; -1 = they never do. */
	int closeTick = -1;

	/** One-shot sound cues, each consumed once when taken. */
	final SoundCue sound1 = new SoundCue();
	final SoundCue sound2 = new SoundCue();

	public boolean shouldPlaySound1() { return sound1.take(); }
	public boolean shouldPlaySound2() { return sound2.take(); }
	/**
	 * A closeTick of -1 means the runs never close; this guard matters because slideProgress
	 * itself does not check it.
	 */
	@Override public boolean isClosing(float pt) { return running && closeTick >= 0 && time(pt) >= closeTick; }
	/**
	 * Zero at closeTick and one SLIDE later; 3 ticks past closeTick gives 0.5 before smoothing.
	 */
	@Override public float slideProgress(float pt) { return AnvilInk.smooth((time(pt) - closeTick) / SLIDE); }
	/** Fades the new row in, starting two ticks before the slide-out ends. */
	@Override public float newRowAlpha(float pt) { return AnvilInk.smooth((time(pt) - closeTick - SLIDE + 2.0f) / TEXT_IN); }

	/**
	 * pt is the fraction of the current tick, so 10 ticks at pt 0.25 gives 10.25.
	 */
	float time(float pt) { return ticks + pt; }
	/**
	 * Blends the previous and current tick values, so prevAnimTime must hold last tick's value
	 * before animTime advances.
	 */
	float anim(float pt) { return prevAnimTime + (animTime - prevAnimTime) * pt; }
	float presence(float pt) { return prevPresence + (presence - prevPresence) * pt; }
	/** The shared pulse (0..1) driven by the animation clock. */
	float pulse(float pt) { return 0.5f + 0.5f * Mth.sin(anim(pt) * 0.25f); }
}
