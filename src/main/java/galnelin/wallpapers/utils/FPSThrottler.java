package galnelin.wallpapers.utils;

public class FPSThrottler {

	private long startTime;
	
	public int fps = 60;
	
	public void begin() {
		startTime = System.nanoTime();
	}
	
	public void end() {
		end(fps);
	}
	
	// Sleeps out the rest of the frame budget; 60 fps is treated as unthrottled.
	public void end(int fps) {
		if (fps != 60) {
			// Elapsed nanoseconds to milliseconds.
			long frameTime = (System.nanoTime() - startTime) / (1000 * 1000);
			try {
				// Always sleeps at least 1 ms; at 30 fps the budget is 33 ms.
				Thread.sleep(Math.max((1000 / fps - frameTime), 1));
			} catch (InterruptedException e) { }
		}
	}
}
