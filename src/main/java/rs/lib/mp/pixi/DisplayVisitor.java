/*
 * Callback that receives a render stage through its single accept method.
 */
package rs.lib.mp.pixi;

public interface DisplayVisitor {
    void accept(RenderStage renderStage);
}
