package events;

/**
 * Posted when the city list or a city's data changed.
 */
public class CitiesUpdatedEvent {
}
