/**
 * Runs the owner's no-argument inputCompleted, which handles the typed text, on its own thread.
 */
class InputRunner extends Thread {
	private final Virca owner;

	InputRunner(Virca v) {
		owner = v;
	}

	public void run() {
		owner.inputCompleted();
	}
}
