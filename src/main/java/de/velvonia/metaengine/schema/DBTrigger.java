/*
 * Empty class with no state, used as the result type of getDBTrigger.
 */
package de.velvonia.metaengine.schema;

public class DBTrigger
{
}
