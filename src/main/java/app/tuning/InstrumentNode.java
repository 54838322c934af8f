/*
 * Instrument level of the tuning tree: takes its version from the element's ver attribute, starts
 * with an empty child list, and finds subinstruments by case-insensitive name.
 */
package app.tuning;

import java.util.LinkedList;

import org.w3c.dom.Element;

import app.tuner.dsp.AppLog;

class InstrumentNode extends TreeNode {
    public InstrumentNode(String name, Element node) {
        super.readVersion(node);

        children = new LinkedList<TreeNode>();
        AppLog.debug(getClass().getName(), "Instrument = " + name);
        this.name = name;
    }

    public SubinstrumentNode findSubinstrument(String name){
        return ((SubinstrumentNode)findChild(name));
    }
}
