package com.zenletia.appmodel;

/**
 * A model of an application (a tool) built from the designer's record sets. The kind of model
 * decides what it holds; see DocApplicationModel.
 */
public interface ApplicationModel {
}
