/*
 * Static facade over the sequence library: each method forwards its arguments unchanged to
 * SequenceFactory, SequenceSources or SequenceOps and returns that result. Because the class
 * extends SequenceOps, these same-named static methods hide the inherited ones, so calls through
 * SequencesKt go through these forwarders.
 */
package app.sequence;

import java.util.Iterator;
import java.util.List;

import app.function.Producer;
import app.function.Transformer;

public final class SequencesKt extends SequenceOps {

    /**
     * Creation goes to SequenceFactory, while fromIterator and iterate go to SequenceSources.
     */
    public static Sequence generateSequence(Producer nextFunction) {
        return SequenceFactory.generateSequence(nextFunction);
    }

    public static Sequence fromIterator(Iterator iterator) {
        return SequenceSources.fromIterator(iterator);
    }

    public static Sequence iterate(Object seed, Transformer function) {
        return SequenceSources.iterate(seed, function);
    }

    public static Iterable asIterable(Sequence asIterable) {
        return SequenceOps.asIterable(asIterable);
    }

    public static Sequence take(Sequence take, int n) {
        return SequenceOps.take(take, n);
    }

    public static Sequence distinct(Sequence distinct) {
        return SequenceOps.distinct(distinct);
    }

    public static Object first(Sequence first) {
        return SequenceOps.first(first);
    }

    /**
     * All nine arguments, including the trailing int and Object, are passed through untouched.
     */
    public static String joinToString$default(Sequence joinToString, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transformer transformer, int i, Object obj) {
        return SequenceOps.joinToString$default(joinToString, separator, prefix, postfix, limit, truncated, transformer, i, obj);
    }

    public static Object last(Sequence last) {
        return SequenceOps.last(last);
    }

    public static Sequence map(Sequence map, Transformer transform) {
        return SequenceOps.map(map, transform);
    }

    public static Sequence filter(Sequence filter, Transformer predicate) {
        return SequenceOps.filter(filter, predicate);
    }

    public static Sequence onEach(Sequence onEach, Transformer tranform) {
        return SequenceOps.onEach(onEach, tranform);
    }

    public static List toList(Sequence toList) {
        return SequenceOps.toList(toList);
    }

    public static List toMutableList(Sequence toMutableList) {
        return SequenceOps.toMutableList(toMutableList);
    }
}
