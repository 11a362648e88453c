package net.galdero.dev.fingerpaint;

/**
 * helper interface, used by Reporting image view to 
 * inform its host for size changes
 */
interface ReportReceiver {
	/**
	 * Receives the new width and height of the reporting view.
	 */
	public void consumeReportFromImageView(int w, int h);
}
