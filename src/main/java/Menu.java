/** The sound player: a sound number goes to the canvas's MIDI player, -1 stops it. */
public final class Menu {
	public Menu(BlockBreakerCanvas canvas) {
	}

	public final void init() {
		// The sound bank is read by BlockBreakerCanvas.loadSounds at start-up; nothing plays yet.
	}

	public final void play(int sound) {
		if (sound < 0) {
			BlockBreakerCanvas.stopMusic(BlockBreakerCanvas.currentMusic);
		} else {
			BlockBreakerCanvas.playMusic(sound);
		}
	}

	public final void dispose() {
		BlockBreakerCanvas.stopMusic(BlockBreakerCanvas.currentMusic);
	}
}
