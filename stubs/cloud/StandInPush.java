/*
 * STAND-IN part of the Talvatia cloud stand-in (see StandInCloud): its Push calls.
 */
package cloud;

public class StandInPush {
	private final StandInCloud cloud;

	StandInPush(StandInCloud cloud) {
		this.cloud = cloud;
	}
}
