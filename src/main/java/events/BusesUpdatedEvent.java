/*
 * Both values are public final fields fixed in the constructor, so subscribers read them directly
 * and cannot change them.
 */
package events;

/**
 * Posted after each vehicle update with the server's response code and the update time.
 */
public class BusesUpdatedEvent {
    public final int code;
    public final long updateTime;

    public BusesUpdatedEvent(int code, long updateTime) {
        this.code = code;
        this.updateTime = updateTime;
    }
}
