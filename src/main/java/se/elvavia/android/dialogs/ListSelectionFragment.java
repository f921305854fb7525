/*
 * An empty class that declares no state or behaviour.
 */
package se.elvavia.android.dialogs;

public class ListSelectionFragment  {
}
