// Stand-in for the host platform's EntryGrid: the grid of an entry, with its column controls.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class EntryGrid extends Container {
}
