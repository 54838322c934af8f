/*
 * Merges another category tree into this one, matching instruments, subinstruments and tunings by
 * case-insensitive name at each level. A node missing here is attached as is, not copied, so the
 * same object then sits in both lists with its parent pointing here. A strictly higher version
 * replaces a whole instrument or subinstrument, and any other version makes the merge descend one
 * level. At the tuning level an equal or higher version replaces the tuning.
 */
package app.tuning;

import java.util.Iterator;
import java.util.LinkedList;

import app.tuner.dsp.AppLog;

class CategoryNode extends TreeNode {
    public InstrumentNode findInstrument(String name) {
        return ((InstrumentNode)super.findChild(name));
    }
    public void setVersion(float ver){
        version = ver;
    }

    public CategoryNode(){
        super();
        children = new LinkedList<TreeNode>();
        name = "Category";
    }

    public CategoryNode(String name){
        super();
        children = new LinkedList<TreeNode>();
        this.name = name;
    }

    public void mergeFrom(CategoryNode source) {

        if(source == null) return;
        if(source.children == null) return;

        // Each source child must be an InstrumentNode, and the children one and two levels down
        // must be SubinstrumentNode and TuningNode, or the casts throw ClassCastException.
        Iterator<TreeNode> i1 = source.children.iterator();
        while(i1.hasNext()){
            InstrumentNode sourceInst = (InstrumentNode)i1.next();
            AppLog.info("","" + sourceInst.name);
            InstrumentNode inst = findInstrument(sourceInst.name);
            if(null == inst){
                addChild(sourceInst);
                continue;
            }
            if(sourceInst.getVersion() > inst.getVersion()){
                // Removing and then adding puts the replacement at the end of the list, so each
                // replacement changes the order of the children.
                removeChild(inst);
                addChild(sourceInst);
                continue;
            }

            /////////// instrument

            if(sourceInst.children == null) continue;

            Iterator<TreeNode> i2 = sourceInst.children.iterator();
            while (i2.hasNext()) {
                SubinstrumentNode sourceSubi = (SubinstrumentNode) i2.next();
                AppLog.info("","  " + sourceSubi.name);
                SubinstrumentNode subi = inst.findSubinstrument(sourceSubi.name);
                if (null == subi) {
                    inst.addChild(sourceSubi);
                    continue;
                }
                if(sourceSubi.getVersion() > subi.getVersion()){
                    inst.removeChild(subi);
                    inst.addChild(sourceSubi);
                    continue;
                }

                ////// subinstrument

                if(sourceSubi.children == null) continue;

                Iterator<TreeNode> i3 = sourceSubi.children.iterator();
                while (i3.hasNext()) {
                    TuningNode sourceTuning = (TuningNode) i3.next();
                    AppLog.info("","    " + sourceTuning.name);
                    TuningNode tuning = subi.findTuning(sourceTuning.name);
                    if (null == tuning) {
                        subi.addChild(sourceTuning);
                        continue;
                    }
                    // Unlike the two upper levels, a tie goes to the source: with both at version
                    // 2 the source tuning wins. Tunings have no children to descend into.
                    if(sourceTuning.getVersion() >= tuning.getVersion()){
                        subi.removeChild(tuning);
                        subi.addChild(sourceTuning);
                    }
                }
            }
        }
    }
}
