package me.selrovex.biz;

import me.selrovex.Entity;

/**
 * The services of one entity type; the third type parameter is left to the implementation.
 */
public interface EntityCrudServices<_Id, _Entity extends Entity<_Id, ?>, _Other> {

    /**
     * Looks up one entity by its id; the map-backed example returns null for an unknown id.
     */
    _Entity find(_Id id);
}
