/*
 * Subinstrument level of the tuning tree: reads its version from the element, starts with an empty
 * child list, and finds tunings by case-insensitive name.
 */
package app.tuning;

import java.util.LinkedList;

import org.w3c.dom.Element;

import app.tuner.dsp.AppLog;

class SubinstrumentNode extends TreeNode {
    public SubinstrumentNode(String name, Element node) {
        super.readVersion(node);

        children = new LinkedList<TreeNode>();
        AppLog.debug(getClass().getName(),"  Subinstrument = " + name);
        this.name = name;
    }

    public TuningNode findTuning(String name){
        return (TuningNode)super.findChild(name);
    }
}
