package fr.dallavio.swap.models;

/**
 * Adds nothing to PointModel.
 */
public class GeoPointsModel extends PointModel {
}
