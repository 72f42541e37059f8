/*
 * Stored favourite stop: a user-given name, the id of the stop it points to, and a list position
 * set through setPosition. id is assigned when the entity is stored.
 */
package ua.in.citybus.model;

import io.objectbox.annotation.Entity;

@Entity
public class FavStop {
    private long id;
    private String name;
    private long stopId;
    private int order = 0;

    public FavStop() {
    }

    public FavStop(String name, long stopId) {
        this.stopId = stopId;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setPosition(int order) {
        this.order = order;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public long getStopId() {
        return stopId;
    }

    public int getOrder() {
        return order;
    }
}
