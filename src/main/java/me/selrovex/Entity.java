package me.selrovex;

/**
 * An entity with an id of type _Id; _Self is the implementing entity type.
 */
public interface Entity<_Id, _Self> {
}
