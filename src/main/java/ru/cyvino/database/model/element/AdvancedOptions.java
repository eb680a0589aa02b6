/*
 * Plain holder for a labelled option node with nested child options.
 */
package ru.cyvino.database.model.element;

import java.util.ArrayList;

public class AdvancedOptions {
	
	public String id;
	public String key;
	public String label;
	public boolean isExclusive;
	public ArrayList<AdvancedOptions> children;
}
