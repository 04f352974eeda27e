/*
 * Links nodes into a chain: each gives its segments, next node and type.
 */
package nodes;

import segments.Segment;

public interface SegmentNode {
    public Segment[] getSegments();

    public SegmentNode getNext();

    public Class<?> getType();
}
