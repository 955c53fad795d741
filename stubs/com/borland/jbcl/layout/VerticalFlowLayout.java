/*
 * Stand-in for the JBuilder layout library, which no package registry serves: it stacks the
 * components from top to bottom, each as wide as the container allows, with gaps of 5.
 */
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

public class VerticalFlowLayout extends FlowLayout {
    /**
     * Gaps stay 5 whatever setHgap or setVgap set; JBuilder's VerticalFlowLayout lays out with its
     * own hgap and vgap.
     */
    private static final int GAP = 5;

    public VerticalFlowLayout() {
    }

    public Dimension preferredLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            Insets in = target.getInsets();
            int w = 0, h = GAP;
            for (int i = 0; i < target.getComponentCount(); i++) {
                Dimension d = target.getComponent(i).getPreferredSize();
                w = Math.max(w, d.width);
                h += d.height + GAP;
            }
            return new Dimension(w + 2 * GAP + in.left + in.right, h + in.top + in.bottom);
        }
    }

    public Dimension minimumLayoutSize(Container target) {
        return preferredLayoutSize(target);
    }

    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            Insets in = target.getInsets();
            int w = target.getWidth() - in.left - in.right - 2 * GAP;
            int y = in.top + GAP;
            for (int i = 0; i < target.getComponentCount(); i++) {
                Component c = target.getComponent(i);
                int h = c.getPreferredSize().height;
                c.setBounds(in.left + GAP, y, w, h);
                y += h + GAP;
            }
        }
    }
}
