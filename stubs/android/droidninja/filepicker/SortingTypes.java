package droidninja.filepicker;

/**
 * Stand-in (stubs/) for the file picker library's sort orders of the listed files.
 */
public enum SortingTypes {
    name, none
}
