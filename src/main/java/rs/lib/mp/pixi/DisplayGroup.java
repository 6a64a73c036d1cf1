package rs.lib.mp.pixi;

/**
 * This adds nothing to DisplayNode and only serves as a grouping type.
 */
public abstract class DisplayGroup extends DisplayNode {


}
