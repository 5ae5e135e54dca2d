/*
 * Stand-in for the uni-app SDK's component data (not served): the host hands it to a component.
 */
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
