/*
 * Finds a Jetpack Compose LayoutNode inside an AndroidComposeView that matches a recorded
 * ViewNode, and builds such a ViewNode from a LayoutNode. A lookup goes from findComposeNode to
 * findNodeForView. When the description names a list container, findNodeForView first finds that
 * container and searches only inside it, scrolling the match into view on request. matchNode
 * gathers candidates with findMatchingNodes and narrows them by content description, by text and
 * finally by position distance. The lookup entry points log exceptions and return null rather than
 * throwing.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.compose.foundation.gestures.ScrollableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.layout.ModifierInfo;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.platform.AndroidComposeView;
import androidx.compose.ui.semantics.SemanticsModifier;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class ComposeNodeFinder {

    /**
     * Window-space bounds from SemanticsHelper; scrollIntoView compares them with the screen size.
     */
    public static Rect getBounds(LayoutNode node) {
        return SemanticsHelper.getWindowBounds(node);
    }

    /**
     * Only an AndroidComposeView is searched; any other view, or bounds without a ViewNode, gives
     * null.
     */
    public static LayoutNode findComposeNode(View view, ElementBounds bounds, boolean restoreScroll) {
        try {
            if (view instanceof AndroidComposeView) {
                final ViewNode node = bounds.getViewNode();
                if (node == null)
                    return null;
                return findNodeForView(view, node, bounds.getIgnoreRule(), restoreScroll);
            }
        } catch (Exception e) {
            SdkLog.error("failed to find compose view " + e.getMessage());
        }
        return null;
    }

    public static LayoutNode findNodeForView(View view, final ViewNode node, IgnoreRules.WebRule ignoreRule, boolean restoreScroll) {
        try {
            AndroidComposeView composeView = (AndroidComposeView) view;
            LayoutNode root = composeView.getRoot();
            // The list description is matched first, so the item is searched in that container's
            // subtree rather than from the root.
            if (node.getListDesc() != null) {
                // The container is matched under its own fixed rule, not the caller's ignoreRule.
                final IgnoreRules.WebRule rule = new IgnoreRules.WebRule(true, false, false);
                LayoutNode nodeForListDesc = findNodeForView(view, node.getListDesc(), rule, restoreScroll);
                // When the container is not found, the method returns null without searching from
                // the root.
                if (nodeForListDesc != null) {
                    final LayoutNode matchingNode = matchNode(nodeForListDesc, node, ignoreRule);
                    // Scrolls only when asked and only if the match is not already mostly on
                    // screen; the node is returned either way.
                    if (matchingNode != null && restoreScroll && !isNodeVisible(view, matchingNode)) {
                        View rootView =  view.getRootView();
                        Point point = ViewUtils.getScreenSize(rootView);
                        scrollIntoView(point, nodeForListDesc, matchingNode);
                    }
                    return matchingNode;
                }
            } else {
                return matchNode(root, node, ignoreRule);
            }
        } catch (Exception e) {
            SdkLog.error("failed to find compose view " + e.getMessage());
        }
        return null;
    }

    /**
     * Depth-first search that descends only into children whose bounds contain the point and keeps
     * the one with the smallest width times height; the start node itself is never tested and is
     * returned when no child contains the point.
     */
    @NonNull
    public static LayoutNode findSmallestNodeAt(LayoutNode node, int x, int y) {
        Stack<LayoutNode> stack = new Stack<>();
        stack.add(node);
        LayoutNode smallestNodeAtPoint = node;
        float square = -1;
        while (!stack.isEmpty()) {
            LayoutNode pop = stack.pop();
            for (LayoutNode idx : pop.getChildren$ui_release()) {
                if (SemanticsHelper.isPointInNodeBounds(idx, x, y)) {
                    stack.add(idx);

                    float area = idx.getWidth() * idx.getHeight();
                    // The <= lets a later node of equal area replace an earlier one, so a child as
                    // large as its parent wins. Example: children of area 500 and 200 at the point
                    // give the 200 one.
                    if (square == -1 || area <= square) {
                        smallestNodeAtPoint = idx;
                        square = area;
                    }
                }
            }
        }
        return smallestNodeAtPoint;
    }

    /**
     * Narrows candidates in stages: same type, depth and place order; then the same content
     * description if one was recorded; then the same text unless it is empty or the rule ignores
     * text. A single survivor is returned directly, and several are ranked by position.
     */
    public static LayoutNode matchNode(LayoutNode root, ViewNode node, IgnoreRules.WebRule ignoreRule) {
        try {
            String classType = node.getType();
            String text = node.getText();
            Integer depth = node.getDepth();
            Integer placeOrder = node.getPlaceOrder();
            List<WeakReference<LayoutNode>> layoutNodes = null;
            node.getTestTag();
            String contentDescription = node.getContentDescription();
            ElementPosition xpath  = node.getPosition();

            layoutNodes = findMatchingNodes(root, classType, depth, placeOrder);

            //check content description
            List<WeakReference<LayoutNode>> listAfterDesc = new ArrayList<>();
            if (!TextUtils.isEmpty(contentDescription)) {
                for (WeakReference<LayoutNode> node1 : layoutNodes) {
                    String desc = SemanticsHelper.getContentDescriptionFromModifiers(node1.get().getModifierInfo());
                    if (contentDescription != null && contentDescription.equals(desc))
                        listAfterDesc.add(node1);
                }
            } else {
                listAfterDesc.addAll(layoutNodes);
            }

            //check text
            List<WeakReference<LayoutNode>> listAfterTxt = new ArrayList<>();
            if (!TextUtils.isEmpty(text) && !ignoreRule.isIgnoreText()) {
                for (WeakReference<LayoutNode> node1 : listAfterDesc) {
                    String configTxt = SemanticsHelper.getNodeText(node1.get());

                    if (text != null && text.equals(configTxt))
                        listAfterTxt.add(node1);
                }
            } else {
                listAfterTxt.addAll(listAfterDesc);
            }

            // No candidate left after filtering means no match.
            if (listAfterTxt.isEmpty())
                return null;

            //If we got only one node, it's our node
            LayoutNode foundNode = null;
            if (listAfterTxt.size() == 1) {
                return listAfterTxt.get(0).get();
            }

            //Get node by position
            if (listAfterTxt.size() > 1 && xpath != null) {
                String rXpath = xpath.getXpath();
                int matchingAmo = -1;
                for (WeakReference<LayoutNode> listNode : listAfterTxt) {
                    if (listNode.get() == null)
                        continue;
                    ElementPosition xpathInside = PositionCalculator.calculate(listNode.get());
                    xpathInside.setIndexed(false);

                    // Candidates more than 5 levels from the recorded depth are skipped; for
                    // example, a recorded depth of 12 accepts depths 7 to 17.
                    if (Math.abs(xpathInside.getDepth() - xpath.getDepth()) > 5)
                        continue;

                    int matching = ViewFinder.matchDistance(xpathInside.getXpath(), rXpath);
                    // The smallest ViewFinder.matchDistance wins and a tie goes to the later
                    // candidate; if every candidate was skipped, null is returned.
                    if (matchingAmo == -1 || matching <= matchingAmo) {
                        matchingAmo = matching;
                        foundNode = listNode.get();
                    }
                }
            }

            return foundNode;

        } catch (Exception e) {
            SdkLog.error("failed to find compose view " + e.getMessage());
        }
        return null;
    }

    /**
     * Walks the tree below root with a stack. A matching child is collected and its subtree is not
     * searched, while a non-matching child is pushed so its own children are checked. A null depth
     * or placeOrder matches any value, and the type test uses the simplified class name of the
     * child's measure policy.
     */
    public static List<WeakReference<LayoutNode>> findMatchingNodes(LayoutNode root, String classType, Integer depth, Integer placeOrder) {
        List<WeakReference<LayoutNode>> layoutNodes = new ArrayList<>();
        Stack<LayoutNode> stack = new Stack<>();
        stack.add(root);
        while (!stack.isEmpty()) {
            LayoutNode pop = stack.pop();
            for (LayoutNode childNode : pop.getChildren$ui_release()) {
                String measureClass = ViewUtils.simplifyClassName(childNode.getMeasurePolicy().toString());
                if (measureClass.equals(classType)
                    //same depth
                    && (depth == null || depth == childNode.getDepth$ui_release())
                    //same order
                    && (placeOrder == null || (placeOrder == childNode.getPlaceOrder$ui_release())))
                    layoutNodes.add(new WeakReference<>(childNode));
                else
                    stack.add(childNode);
            }
        }
        return layoutNodes;
    }

    /**
     * Scrolls the parent's scrollable state, reached by reflection, so that the child comes onto
     * the screen.
     */
    public static void scrollIntoView(Point screenSize, LayoutNode parent, LayoutNode child) {
        if(child == null || parent == null)
            return;

        List<ModifierInfo> modifierInfo = parent.getModifierInfo();

        if (getBounds(parent) == null)
            return;

        // Only the first modifier whose class name contains bringintoviewresponder, ignoring case,
        // is used; without one, nothing scrolls.
        Modifier modifier = null;
        for (ModifierInfo mondifier : modifierInfo) {
            if (mondifier.getModifier().getClass().toString().replace("class ", "").toLowerCase().contains("bringintoviewresponder")) {
                modifier = mondifier.getModifier();
                break;
            }
        }
        if (modifier == null)
            return;

        float distance = 0;
        try {
            // Reaches the scroll state through the responder and scrollState fields; a missing
            // field or a failed cast is logged.
            Object streamInto = ViewUtils.getFieldValue(modifier, "responder");
            if (streamInto != null) {
                ScrollableState scroller = (ScrollableState) ViewUtils.getFieldValue(streamInto, "scrollState");
                if (scroller != null) {
                    Rect rect = getBounds(child);
                    if (rect != null) {

                        // Only one edge is corrected, checked in the order top, bottom, left,
                        // right. Example: bounds with top 100 and bottom 2300 on a screen 2000
                        // pixels high scroll by 300; a child already on screen scrolls by 0.
                        if (rect.getTop() < 0) {
                            distance = rect.getTop();
                        } else if (rect.getBottom() > screenSize.y) {
                            distance = rect.getBottom() - screenSize.y;
                        } else if (rect.getLeft() < 0) {
                            distance = rect.getLeft();
                        } else if (rect.getRight() > screenSize.x) {
                            distance = rect.getRight() - screenSize.x;
                        }

                        ScrollBridge.scrollBy(scroller, distance);
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    /**
     * True only for a node with positive width and height that has been placed and is mostly
     * visible within the root view's screen size; an error counts as not visible.
     */
    public static boolean isNodeVisible(View view, LayoutNode node) {
        try {
            if (node != null
                    //does node have actual size
                    && node.getWidth() > 0
                    && node.getHeight() > 0
                    //was node placed in the view
                    && node.isPlaced()
                    && SemanticsHelper.isPointMostlyVisible(node, ViewUtils.getScreenSize(view.getRootView())))
                return true;
        } catch (Exception e) {
            SdkLog.error(SdkLog.LogCategory.FIND_ELEMENT, e.getMessage());
        }
        return false;
    }


    /**
     * Records a LayoutNode as a ViewNode holding the measure-policy class, text, depth, place
     * order, test tag, content description and computed position, with a parent ViewNode built
     * recursively from the nearest bring-into-view ancestor.
     */
    public static ViewNode buildViewNode(LayoutNode node) {
        String text = "";
        String ctxDescription = "";
        String tag = "";
        try {
            if (node != null) {
                text = SemanticsHelper.getNodeText(node);
                // Text from a text-element modifier replaces the node text, and when there are
                // several semantics modifiers the last one's tag and description are kept.
                for (ModifierInfo mod : node.getModifierInfo()) {
                    if (mod.getModifier() instanceof SemanticsModifier) {
                        tag = SemanticsHelper.getTestTag((SemanticsModifier) mod.getModifier());
                        ctxDescription = SemanticsHelper.getContentDescription((SemanticsModifier) mod.getModifier());
                    } else if (SemanticsHelper.isTextElement(mod.getModifier().toString())) {
                        text = SemanticsHelper.getTextViaReflection(mod.getModifier());
                    }
                }
            }
            // A null node skips the loop above and returns null here.
            if (node == null)
                return null;

            LayoutNode bringIntoViewParent = null;
            ViewNode parent = null;
            try {
                bringIntoViewParent = SemanticsHelper.findBringIntoViewParent(node);
                parent = bringIntoViewParent != null ? buildViewNode(bringIntoViewParent) : null;
                SdkLog.debug("compose element is " + ViewUtils.simplifyClassName(node.getMeasurePolicy().toString()
                        + "with text " + text));
                // Empty strings are stored as null.
                return new ViewNode(
                        ViewUtils.simplifyClassName(node.getMeasurePolicy().toString()),
                        !TextUtils.isEmpty(text) ? text : null,
                        node.getDepth$ui_release(),
                        node.getPlaceOrder$ui_release(),
                        !TextUtils.isEmpty(tag) ? tag : null,
                        !TextUtils.isEmpty(ctxDescription) ? ctxDescription : null,
                        PositionCalculator.calculate(node),
                        parent);
            } catch (Exception e) {
                SdkLog.error(e.getMessage());
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return null;
    }

}
