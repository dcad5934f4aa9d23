/*
 * Carries a result count; the four-argument constructor stores limit as count.
 */
package cloud.dortavo;

public class Options {

	public int count = 0;

	public Options(String sort, String order, int limit, boolean curOpera) {
		this.count = limit;
	}

	public Options() {
	}


}
