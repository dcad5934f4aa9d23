/*
 * Target services of a Command; toString returns the label, equal to the constant name, for
 * Command.describe.
 */
package cloud.dortavo;

public enum ServiceType {
	FILES 		("FILES"),
	PLAYER 		("PLAYER"),
	PLAYLISTS	("PLAYLISTS"),
	RECORDER	("RECORDER");

	public final String label;

	ServiceType(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
