/*
 * Static helpers over collections, comparators and predicates, built around walkMerged. walkMerged
 * steps through two sorted, duplicate-free lists and reports each element as left-only, right-only
 * or matched through a MergeCallback. countCommon, countOnlyInFirst, unionSize, jaccardSimilarity
 * and intersectSorted are built on that walk, so their inputs must be sorted and unique under the
 * same comparator. isSorted and hasUniqueElements call DebugMode.requireDebugMode, and the
 * assertion blocks that would call them are skipped because assertionsDisabled is fixed to true.
 * Other helpers cover filtering, removal through iterators, ordering, joining and grouping by
 * timestamp.
 */
package app.geo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeMap;

import app.time.Timed;
import app.time.Timestamp;

public final class CollectionUtils{
    private static final boolean assertionsDisabled;

    static{
        // debug-only checks are switched off
        assertionsDisabled = true;
    }

    /**
     * Treats each argument as Comparable; an object that is not Comparable makes the cast throw
     * ClassCastException.
     */
    private static final Comparator<Object> NATURAL_ORDER =
            new Comparator<Object>(){
                public int compare(Object left,Object right){
                    return(((Comparable<Object>) left).compareTo(right));
                }
            };

    /**
     * True when no neighbouring pair compares greater, so equal neighbours are allowed and an
     * empty or one-item input counts as sorted; it throws IllegalStateException outside debug
     * mode, which DebugMode always reports as off.
     */
    public static<T> boolean isSorted(Iterable<T> items,Comparator<? super T> comp){
        DebugMode.requireDebugMode();

        Iterator<T> iter=items.iterator();
        if(!iter.hasNext()){
            return true;
        }
        T last=iter.next();
        while(iter.hasNext()){
            T next=iter.next();
            int result=comp.compare(last,next);
            if(result>0){
                return false;
            }
            last=next;
        }
        return true;
    }

    /**
     * Equal only when the sizes match and the items agree position by position, so [1,2] and [2,1]
     * differ.
     */
    public static<T> boolean sameElementsSorted(Collection<T> first,Collection<T> second,Comparator<? super T> comp){
        int firstSize=first.size();
        int secondSize=second.size();
        if(firstSize!=secondSize){
            return false;
        }
        int result=compareCollections(first,second,comp);
        return(result==0);
    }

    /**
     * Counts matched elements of two sorted, unique lists; for example [1,3,5] and [3,4,5] give 2.
     */
    public static<T> int countCommon(
            List<? extends T> first,
            List<? extends T> second,
            Comparator<T> comparator){
        class CountMatches implements MergeCallback{
            public int count=0;

            public void onMatch(int firstIndex,int secondIndex){
                count++;
            }

            public void onLeftOnly(int firstIndex,int secondIndex){
            }

            public void onRightOnly(int firstIndex,int secondIndex){
            }
        }

        CountMatches callback=new CountMatches();
        walkMerged(first,second,callback,comparator);
        if(!assertionsDisabled&&!(callback.count<=Math.min(first.size(),second.size()))){
            throw new AssertionError();
        }
        return callback.count;
    }

    public static<T> Iterable<T> filtered(Iterable<T> input,Predicate<? super T> predicate){
        return new FilteredIterable<T>(input,predicate);
    }

    /**
     * Later items win ties because of the >= test; an empty input yields null.
     */
    public static<T> T max(Iterable<T> items,Comparator<? super T> comparator){
        T found=null;
        for(T item : items){
            if(found==null||comparator.compare(item,found)>=0){
                found=item;
            }
        }
        return found;
    }

    /**
     * A null collection gives null rather than an empty list.
     */
    public static<T> List<String> toStringList(Collection<T> items){
        if(items==null){
            return null;
        }
        List<String> ret=new ArrayList<String>(items.size());
        for(T item : items){
            String s=item.toString();
            ret.add(s);
        }
        return ret;
    }

    public static<T extends Comparable<? super T> > void removeDuplicatesNatural(Iterable<T> elements){
        removeDuplicates(elements,NATURAL_ORDER);
    }

    /**
     * Checks that every item of first has a comparator-equal item in second, using nested scans;
     * it returns false whenever first is larger, before comparing anything.
     */
    public static<T> boolean containsAll(Collection<T> first,Collection<T> second,Comparator<? super T> comparator){
        if(first.size()>second.size()){
            return false;
        }
        for(T firstItem : first){
            boolean foundMatch=false;
            for(T secondItem : second){
                if(comparator.compare(secondItem,firstItem)==0){
                    foundMatch=true;
                    break;
                }
            }
            if(!foundMatch){
                return false;
            }
        }
        return true;
    }

    /**
     * Intersection over union: [1,2,3] and [2,3,4] share 2 of 4 distinct items, giving 0.5; two
     * empty lists give 0/0f, which is NaN.
     */
    public static<T> float jaccardSimilarity(List<? extends T> first,List<? extends T> second,
                                             Comparator<T> comparator){
        int intersection=countCommon(first,second,comparator);
        int union=unionSize(first,second,comparator);
        float coefficient=intersection/(float)union;
        return coefficient;
    }

    /**
     * Input must be sorted so that duplicates are adjacent. Each item equal to its predecessor is
     * removed through the iterator, so [1,1,2,2,2,3] becomes [1,2,3]. The iterator must support
     * remove.
     */
    public static<T> void removeDuplicates(Iterable<T> elements,Comparator<? super T> comparator){
        if(!assertionsDisabled&&!isSorted(elements,comparator)){
            throw new AssertionError();
        }
        Iterator<T> iter=elements.iterator();
        if(!iter.hasNext()){
            return;
        }
        T last=iter.next();
        while(iter.hasNext()){
            T next=iter.next();
            int result=comparator.compare(last,next);
            if(result==0){
                iter.remove();
            }
            last=next;
        }
        if(!assertionsDisabled&&!hasUniqueElements(elements,comparator)){
            throw new AssertionError();
        }
    }

    /**
     * Counts shared items once: sizes 3 and 3 with 2 in common give 3 + 3 - 2 = 4.
     */
    public static<T> int unionSize(List<? extends T> first,List<? extends T> second,Comparator<T> comparator){
        int intersection=countCommon(first,second,comparator);
        int union=first.size()+second.size()-intersection;
        return union;
    }

    /**
     * Counts the items reported as left-only; [1,3,5] against [3,4,5] gives 1.
     */
    public static<T> int countOnlyInFirst(List<? extends T> first,List<? extends T> second,Comparator<T> comparator){
        class CountOnlyFirst implements MergeCallback{
            public int count=0;

            public void onLeftOnly(int firstIndex,int secondIndex){
                count++;
            }

            public void onRightOnly(int firstIndex,int secondIndex){
            }

            public void onMatch(int firstIndex,int secondIndex){
            }
        }
        CountOnlyFirst callback=new CountOnlyFirst();
        walkMerged(first,second,callback,comparator);
        if(!assertionsDisabled&&!(callback.count<=first.size())){
            throw new AssertionError();
        }
        return(callback.count);
    }

    /**
     * Lexicographic: the first non-zero comparison decides, and otherwise the shorter collection
     * sorts first, so [1,2] against [1,2,3] returns 2 - 3 = -1.
     */
    public static<T> int compareCollections(Collection<T> c1,Collection<T> c2,Comparator<? super T> comp){
        int n1=c1.size();
        int n2=c2.size();
        int n=Math.min(n1,n2);
        Iterator<T> iter1=c1.iterator();
        Iterator<T> iter2=c2.iterator();
        for(int i=0;i<n;i++){
            T item1=iter1.next();
            T item2=iter2.next();
            int result=comp.compare(item1,item2);
            if(result!=0){
                return result;
            }
        }
        return n1-n2;
    }

    public static<T extends Comparable<T>> int compareNaturalOrder(List<? extends T> first,List<? extends T> second){
        return compareCollections((List<T>)first,(List<T>)second,NATURAL_ORDER);
    }

    public static<T extends Comparable<? super T> > T maxNatural(T a,T b){
        return maxBy(a,b,NATURAL_ORDER);
    }

    /**
     * Ties return first.
     */
    public static<T> T maxBy(T first,T second,Comparator<? super T> comp){
        int result=comp.compare(first,second);
        return(result>=0)?first:second;
    }

    /**
     * Returns null for an index at or past the end.
     */
    public static<T> T getOrNull(List<T> items,int index){
        return(items.size()>index)?items.get(index):null;
    }

    /**
     * The builder is sized from the first item's text plus one separator, times the item count,
     * only as a capacity hint; an empty collection gives an empty string.
     */
    public static<T> String join(Collection<T> collection,String separator){
        if(collection.isEmpty()){
            return "";
        }
        int itemLength=collection.iterator().next().toString().length()+separator.length();
        int approxLength=collection.size()*itemLength;
        StringBuilder buf=new StringBuilder(approxLength);
        Iterator<T> iter=collection.iterator();
        // The separator is appended only when another item follows, so none trails the last item.
        while(true){
            T item=iter.next();
            String str=item.toString();
            buf.append(str);
            if(iter.hasNext()){
                buf.append(separator);
            }else{
                break;
            }
        }
        return buf.toString();
    }

    public static<T> List<T> toList(Iterable<T> items){
        List<T> list=new ArrayList<T>();
        for(T item : items){
            list.add(item);
        }
        return list;
    }

    public static<T> List<T> singletonOrEmpty(T item){
        if(item==null){
            return Collections.emptyList();
        }else{
            return Collections.singletonList(item);
        }
    }

    /**
     * Keeps the items whose age from threshold is at most maxAge and copies them into a new list.
     */
    public static<T extends Timed> List<T> filterFresh(Collection<T> elements,final long maxAge,final Timestamp threshold){
        return toList(filtered(elements,new Predicate<Timed>(){
            public boolean test(Timed item){
                return item.getTimestamp().ageMillisFrom(threshold)<=maxAge;
            }
        }));
    }

    /**
     * Works on equals and hashCode, not on a comparator. The result has no duplicates and no set
     * order. When either input is empty the result is the immutable empty set, so adding to it
     * throws UnsupportedOperationException.
     */
    public static<T> Set<T> intersection(Collection<T> first,Collection<T> second){
        if(first.isEmpty()||second.isEmpty()){
            return Collections.emptySet();
        }
        Set<T> firstSet=new HashSet<T>(first);
        firstSet.retainAll(second);
        return firstSet;
    }

    /**
     * Buckets items by timestamp in a TreeMap, so the keys come out in Timestamp order and each
     * bucket keeps input order.
     */
    public static<T extends Timed> TreeMap<Timestamp,List<T>> groupByTimestamp(List<T> input){
        TreeMap<Timestamp,List<T>> ret=new TreeMap<Timestamp,List<T>>();
        for(T item : input){
            Timestamp time=item.getTimestamp();
            List<T> list=ret.get(time);
            if(list==null){
                list=new ArrayList<T>();
                ret.put(time,list);
            }
            list.add(item);
        }
        return ret;
    }

    /**
     * The iterator must support remove; items are tested and removed in one pass.
     */
    public static<T> void removeIf(Iterable<T> items,Predicate<? super T> condition){
        Iterator<T> iter=items.iterator();
        while(iter.hasNext()){
            T item=iter.next();
            if(condition.test(item)){
                iter.remove();
            }
        }
    }

    /**
     * Removes every item that compares equal to toRemove, not only the first.
     */
    public static<T> void removeEqual(Iterable<T> items,final T toRemove,final Comparator<? super T> comparator){
        removeIf(items,new Predicate<T>(){
            public boolean test(T item){
                return comparator.compare(item,toRemove)==0;
            }
        });
    }

    // Walks two sorted lists in step and reports items found only in the first, only in the second, or in both.
    public static<T> void walkMerged(List<? extends T> first,List<? extends T> second,
                                     MergeCallback callback,Comparator<T> comparator){
        int firstIndex=0;
        int secondIndex=0;
        // These precondition checks are skipped because assertionsDisabled is true, so unsorted or
        // duplicated input is not rejected here.
        if(!assertionsDisabled&&!isSorted(first,comparator)){
            throw new AssertionError();
        }
        if(!assertionsDisabled&&!isSorted(second,comparator)){
            throw new AssertionError();
        }
        if(!assertionsDisabled&&!hasUniqueElements(first,comparator)){
            throw new AssertionError();
        }
        if(!assertionsDisabled&&!hasUniqueElements(second,comparator)){
            throw new AssertionError();
        }
        // Trace for [1,3] and [3,4]: 1 < 3 gives onLeftOnly(0,0), and 3 = 3 gives onMatch(1,0);
        // the first list is then done, and the tail loop gives onRightOnly(2,1).
        while(firstIndex<first.size()&&secondIndex<second.size()){
            T firstItem=first.get(firstIndex);
            T secondItem=second.get(secondIndex);
            int result=comparator.compare(firstItem,secondItem);
            if(result<0){
                callback.onLeftOnly(firstIndex,secondIndex);
                firstIndex++;
            }else if(result>0){
                callback.onRightOnly(firstIndex,secondIndex);
                secondIndex++;
            }else{
                callback.onMatch(firstIndex,secondIndex);
                firstIndex++;
                secondIndex++;
            }
        }
        // Once one list runs out, the rest of the other is reported one by one, with the exhausted
        // list's index left at its size.
        while(firstIndex<first.size()){
            callback.onLeftOnly(firstIndex,secondIndex);
            firstIndex++;
        }
        while(secondIndex<second.size()){
            callback.onRightOnly(firstIndex,secondIndex);
            secondIndex++;
        }
    }

    /**
     * Keeps the items whose flag is true, and flags needs an entry for every item; flags
     * [true,false,true] keep items 0 and 2.
     */
    public static<T> void retainFlagged(List<T> items,boolean[] retainFlags){
        removeByFlags(items,retainFlags,true);
    }

    private static<T> void removeByFlags(List<T> items,boolean[] flags,boolean statusToRemove){
        Iterator<T> iter=items.iterator();
        int index=0;
        while(iter.hasNext()){
            iter.next();
            boolean flag=flags[index];
            // XOR removes each item whose flag differs from statusToRemove.
            if(flag^statusToRemove){
                iter.remove();
            }
            index++;
        }
    }

    /**
     * Sorts a copy so that equal items become neighbours, then checks each neighbouring pair; it
     * throws IllegalStateException outside debug mode.
     */
    public static<T> boolean hasUniqueElements(Iterable<T> elements,Comparator<? super T> comparator){
        DebugMode.requireDebugMode();

        List<T> list=new ArrayList<T>();
        for(T item : elements){
            list.add(item);
        }
        Collections.sort(list,comparator);
        Iterator<T> iter=list.iterator();
        if(!iter.hasNext()){
            return true;
        }
        T prev=iter.next();
        while(iter.hasNext()){
            T next=iter.next();
            if(comparator.compare(prev,next)==0){
                return false;
            }
            prev=next;
        }
        return true;
    }

    public static<T extends Comparable<? super T> > boolean hasUniqueNaturalElements(Iterable<T> elements){
        return hasUniqueElements(elements,NATURAL_ORDER);
    }

    /**
     * Every later item is compared against the first one; zero or one item counts as all equal.
     */
    public static<T> boolean allEqual(Collection<T> items,Comparator<? super T> comp){
        if(items.size()<=1){
            return true;
        }
        T prev=null;
        for(T item : items){
            if(prev==null){
                prev=item;
            }else{
                int result=comp.compare(prev,item);
                if(result!=0){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks both lists from the end, so [1,2,3] has suffix [2,3], and an empty suffix always
     * matches.
     */
    public static<T> boolean hasSuffix(List<T> input,List<T> suffix,Comparator<? super T> comparator){
        if(suffix.size()>input.size()){
            return false;
        }
        ListIterator<T> suffixIter=suffix.listIterator(suffix.size());
        ListIterator<T> inputIter=input.listIterator(input.size());
        while(suffixIter.hasPrevious()){
            T inputElem=inputIter.previous();
            T suffixElem=suffixIter.previous();
            if(comparator.compare(inputElem,suffixElem)!=0){
                return false;
            }
        }
        return true;
    }

    /**
     * UTF-8 is a charset that every Java platform must support, so the checked exception is only
     * wrapped; null maps to null.
     */
    public static byte[] toUtf8Bytes(String str){
        if(str==null){
            return null;
        }
        try{
            return str.getBytes("UTF-8");
        }catch(UnsupportedEncodingException e){
            throw new RuntimeException(e);
        }
    }

    public static<T extends Comparable<? super T> > T minNatural(T a,T b){
        return minBy(a,b,NATURAL_ORDER);
    }

    /**
     * Returns null when nothing matches, which a caller cannot tell apart from a matching null
     * item.
     */
    public static<T> T firstMatching(Iterable<T> items,Predicate<? super T> predicate){
        Iterable<T> filtered=filtered(items,predicate);
        Iterator<T> iter=filtered.iterator();
        return iter.hasNext()?iter.next():null;
    }

    /**
     * Ties return second, the opposite of maxBy, so for equal arguments maxBy and minBy pick
     * different objects.
     */
    public static<T> T minBy(T first,T second,Comparator<? super T> comp){
        int result=comp.compare(first,second);
        return(result>=0)?second:first;
    }

    /**
     * Matched elements are taken from list1; both lists must be sorted and unique under comp.
     */
    public static<T> List<T> intersectSorted(final List<T> list1,List<T> list2,final Comparator<? super T> comp){
        final List<T> ret=new ArrayList<T>(Math.min(list1.size(),list2.size()));
        MergeCallback callback=new MergeCallback(){
                                   public void onMatch(int firstIndex,int secondIndex){
                                       ret.add(list1.get(firstIndex));
                                   }

                                   public void onLeftOnly(int firstIndex,int secondIndex){
                                   }

                                   public void onRightOnly(int firstIndex,int secondIndex){
                                   }
                               };

        walkMerged(list1,list2,callback,comp);
        return ret;
    }

    /**
     * Collections.min throws NoSuchElementException on an empty collection.
     */
    public static<T extends Timed> T min(Collection<T> items){
        if(!assertionsDisabled&&!(!items.isEmpty())){
            throw new AssertionError();
        }
        return(Collections.min(items,Timed.TIMESTAMP_ORDER));
    }

    /**
     * Wraps a predicate and inverts each of its results; instances are built through negate.
     */
    public static class NegatedPredicate<T> implements Predicate<T>{
        private final Predicate<T> predicate;

        NegatedPredicate(Predicate<T> predicate){
            this.predicate=predicate;
        }

        public static<T> NegatedPredicate<T> negate(Predicate<T> predicate){
            return new NegatedPredicate<T>(predicate);
        }

        public boolean test(T input){
            boolean result=predicate.test(input);
            return !result;
        }
    }

    /**
     * Each event carries both list positions at that point of the walk, so an implementation can
     * index into either list.
     */
    public interface MergeCallback{void onLeftOnly(int firstIndex,int secondIndex);

                                   void onRightOnly(int firstIndex,int secondIndex);

                                   void onMatch(int firstIndex,int secondIndex);}
}
