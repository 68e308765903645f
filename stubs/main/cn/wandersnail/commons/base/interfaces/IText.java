// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.base.interfaces;

/**
 * Something with a text to show for it.
 */
public interface IText {
    String getText();
}
