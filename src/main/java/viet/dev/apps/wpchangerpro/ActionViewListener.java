/*
 * Callbacks for an action view being expanded or collapsed; marked deprecated.
 */
package viet.dev.apps.wpchangerpro;

@Deprecated
public interface ActionViewListener {

  void onActionViewExpanded();

  void onActionViewCollapsed();
}
