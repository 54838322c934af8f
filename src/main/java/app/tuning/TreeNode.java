/*
 * Base node of a tree keyed by name, with a version number, children in a linked list and a link
 * back to the parent.
 */
package app.tuning;

import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Element;

import app.tuner.dsp.FrequencyMath;

class TreeNode implements Comparable<Object> {
    protected LinkedList<TreeNode> children;
    protected TreeNode parent;
    protected float version = 0;

    private void setParent(TreeNode node) { parent = node; }

    /**
     * The parent is set even when this node has no child list, and in that case the node is not
     * stored.
     */
    public void addChild(TreeNode node){
        node.setParent(this);
        if(children != null) children.add(node);
    }

    public void removeChild(TreeNode node){
        if(children != null) children.remove(node);
    }

    /**
     * Counts all descendants but not this node, so a leaf yields 0.
     */
    public int countNodes(){
        int count = 0;
        if(children != null)
       {
           for(TreeNode node : children) {
               count += 1;
               count += node.countNodes();
           }
       }
       return count;
    }

    /**
     * Returns the first child whose name matches with case ignored, or null; throws when children
     * is null.
     */
    public TreeNode findChild(String name) {
        TreeNode node = null;
        Iterator<TreeNode> i = children.listIterator();
        while(node == null && i.hasNext()) {
            TreeNode child = (TreeNode) i.next();
            if (0 == name.compareToIgnoreCase(child.name)){
                node = child;
            }
        }
        return node;
    }

    @Override
    public int compareTo(Object o){
        TreeNode t = (TreeNode)o;
        return name.compareTo(t.name);
    }
    protected String name = "";

    public TreeNode getParent() {
        return parent;
    }
    public float getVersion() { return version; }
    /**
     * A missing, empty or unparsable ver attribute leaves version as it was, 0 by default.
     */
    public void readVersion(Element element){
        try {
            String sver = element.getAttribute("ver");
            if (sver != null && sver.length() > 0)
                version = (float)FrequencyMath.parseNumber(sver);
        }
        catch(Exception ex) {
        }
    }
}
