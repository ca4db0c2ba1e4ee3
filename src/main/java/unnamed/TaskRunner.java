/*
 * Runnable that asks the given UploadDropPanel to refresh its page.
 */
package unnamed;

final class TaskRunner implements Runnable {

	private final UploadDropPanel target;

	TaskRunner(UploadDropPanel target) {
		this.target = target;
	}

	public final void run() {
		target.refreshPage();
	}
}
