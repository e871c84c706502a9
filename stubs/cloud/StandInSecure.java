/*
 * STAND-IN part of the Talvatia cloud stand-in (see StandInCloud): its Secure calls.
 */
package cloud;

public class StandInSecure {
	private final StandInCloud cloud;

	StandInSecure(StandInCloud cloud) {
		this.cloud = cloud;
	}
}
