/*
 * Assembles the ObjectBox store setup: modelBytes serialises the schema of four entities,
 * FavRoute, FavStop, Route and Stop, with their entity, property and uid numbers. buildModel
 * passes those bytes to a BoxStoreBuilder and registers the four EntityInfo singletons. The ids in
 * the Info classes agree with those declared here, as FavRouteInfo's 7 and FavStopInfo's 5 show.
 * The returned builder has not built a store yet.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStoreBuilder;

/**
 * Builds the ObjectBox store model for the app's entities.
 */
public class ModelBuilder {
    /**
     * Each registered EntityInfo must describe an entity declared in modelBytes; FavRouteInfo and
     * FavStopInfo report entity ids 7 and 5, matching the blocks below.
     */
    public static BoxStoreBuilder buildModel() {
        final BoxStoreBuilder modelBuilder = new BoxStoreBuilder(modelBytes());
        modelBuilder.entity(FavRouteInfo.INSTANCE);
        modelBuilder.entity(FavStopInfo.INSTANCE);
        modelBuilder.entity(RouteEntityInfo.instance);
        modelBuilder.entity(StopInfo.INSTANCE);
        return modelBuilder;
    }

    private static byte[] modelBytes() {
        final io.objectbox.ModelBuilder modelBuilder = new io.objectbox.ModelBuilder();
        // Records the highest entity id with its uid; it repeats FavRoute's id(7, ...) pair, the
        // largest of the ids 7, 5, 3 and 2 declared below.
        modelBuilder.lastEntityId(7, 2693779471216588586L);
        // No property below is given an index id, and the last index id stays 0.
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(3, 620333445167569647L);
        // Each entity block opens with entity(name), sets ids and flags, declares its properties
        // and closes with entityDone before the next entity(...) call starts another block.
        final io.objectbox.ModelBuilder.EntityBuilder entityBuilderFavRoute = modelBuilder.entity("FavRoute");
        // lastPropertyId repeats the id and uid of the highest-numbered property, order, declared
        // below; a new property needs a higher id and this pair raised with it.
        entityBuilderFavRoute.id(7, 2693779471216588586L).lastPropertyId(5, 5611222977116766292L);
        entityBuilderFavRoute.flags(1);
        entityBuilderFavRoute.property("id", 6).id(1, 869789745217813458L).flags(1);
        entityBuilderFavRoute.property("name", 9).id(2, 505520478340770066L);
        entityBuilderFavRoute.property("routes", 9).id(3, 8978778132990145712L);
        entityBuilderFavRoute.property("routeNamesJSON", 9).id(4, 1026209013572049039L);
        entityBuilderFavRoute.property("order", 5).id(5, 5611222977116766292L).flags(4);
        entityBuilderFavRoute.entityDone();
        final io.objectbox.ModelBuilder.EntityBuilder entityBuilderFavStop = modelBuilder.entity("FavStop");
        // As for FavRoute, lastPropertyId matches the final property, order, with id 4.
        entityBuilderFavStop.id(5, 4864848551814400045L).lastPropertyId(4, 4109753130934389903L);
        entityBuilderFavStop.flags(1);
        entityBuilderFavStop.property("id", 6).id(1, 7210603916411816722L).flags(1);
        entityBuilderFavStop.property("name", 9).id(2, 426014758014683872L);
        entityBuilderFavStop.property("stopId", 6).id(3, 5246847632745721511L).flags(4);
        entityBuilderFavStop.property("order", 5).id(4, 4109753130934389903L).flags(4);
        entityBuilderFavStop.entityDone();
        // Declared under the name Route, while buildModel registers it through
        // RouteEntityInfo.instance.
        final io.objectbox.ModelBuilder.EntityBuilder entityBuilderRouteEntity = modelBuilder.entity("Route");
        // The highest property id is 19 (disabled); this is not the count of properties.
        entityBuilderRouteEntity.id(3, 5003613155359116748L).lastPropertyId(19, 8192214483447313567L);
        entityBuilderRouteEntity.flags(1);
        entityBuilderRouteEntity.property("id", 6).id(1, 4422476615840532672L).flags(129);
        entityBuilderRouteEntity.property("trackerId", 5).id(2, 2585390471956660557L).flags(4);
        entityBuilderRouteEntity.property("type", 5).id(3, 8955025329023577413L).flags(4);
        entityBuilderRouteEntity.property("name", 9).id(4, 1630248719906449697L);
        entityBuilderRouteEntity.property("nameNumeric", 5).id(5, 5864163680543310538L).flags(4);
        entityBuilderRouteEntity.property("price", 7).id(6, 6605151421110177240L).flags(4);
        entityBuilderRouteEntity.property("intervalMin", 5).id(7, 4104203527563126588L).flags(4);
        entityBuilderRouteEntity.property("intervalMax", 5).id(8, 2876349269212202118L).flags(4);
        // midpoint sits between ids 8 and 9 yet carries id 17, so ids here do not follow
        // declaration order.
        entityBuilderRouteEntity.property("midpoint", 5).id(17, 9093873128648264994L).flags(4);
        entityBuilderRouteEntity.property("points", 9).id(9, 1897465941328415366L);
        entityBuilderRouteEntity.property("stopsForward", 9).id(10, 4655876756070682469L);
        entityBuilderRouteEntity.property("stopsBackward", 9).id(11, 7527386677017346661L);
        entityBuilderRouteEntity.property("lengthForward", 7).id(12, 8357531201643272149L).flags(4);
        entityBuilderRouteEntity.property("lengthBackward", 7).id(13, 8592479093736791854L).flags(4);
        entityBuilderRouteEntity.property("workStart", 9).id(14, 5404269953635113904L);
        entityBuilderRouteEntity.property("workEnd", 9).id(15, 2165694239007000792L);
        entityBuilderRouteEntity.property("description", 9).id(16, 2269084993459375318L);
        entityBuilderRouteEntity.property("avgSpeed", 7).id(18, 6681920189784927761L).flags(4);
        entityBuilderRouteEntity.property("disabled", 1).id(19, 8192214483447313567L).flags(4);
        entityBuilderRouteEntity.entityDone();
        // Stored under the name "Stop"; lastPropertyId 7 belongs to dir.
        final io.objectbox.ModelBuilder.EntityBuilder entityBuilderStopEntity = modelBuilder.entity("Stop");
        entityBuilderStopEntity.id(2, 7198078274959621665L).lastPropertyId(7, 7754285847365777820L);
        entityBuilderStopEntity.flags(1);
        entityBuilderStopEntity.property("id", 6).id(1, 1269223320259185242L).flags(129);
        entityBuilderStopEntity.property("trackerId", 9).id(2, 1852989767405620821L);
        entityBuilderStopEntity.property("name", 9).id(3, 5851456376720225057L);
        entityBuilderStopEntity.property("lat", 7).id(4, 3966517067117126826L).flags(4);
        entityBuilderStopEntity.property("lng", 7).id(5, 7745949651821250327L).flags(4);
        entityBuilderStopEntity.property("routes", 9).id(6, 7866954055258697418L);
        entityBuilderStopEntity.property("dir", 5).id(7, 7754285847365777820L).flags(4);
        entityBuilderStopEntity.entityDone();
        // Serialises the accumulated model into the byte array handed to the BoxStoreBuilder
        // constructor in buildModel.
        return modelBuilder.build();
    }
}
