/*
 * STAND-IN part of the Talvatia cloud stand-in (see StandInCloud): its E2EE calls.
 */
package cloud;

public class StandInE2EE {
	private final StandInCloud cloud;

	StandInE2EE(StandInCloud cloud) {
		this.cloud = cloud;
	}
}
