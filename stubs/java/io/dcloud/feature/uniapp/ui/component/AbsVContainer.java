/*
 * Stand-in for the uni-app SDK's container component (not served): a component's parent on the page.
 */
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
