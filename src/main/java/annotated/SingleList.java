/*
 * A singly linked list in which each node is itself a SingleList and a null rest marks the tail.
 * appendToEnd changes the last node's link in place, and the iterator walks the nodes starting
 * from the one it was created on.
 */
package annotated;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A singly-linked list in which each node
 * holds a single reference to the rest of the list.
 */
public class SingleList<E> implements Iterable<E> {
    private E first;
    private SingleList<E> rest;

    /**
     * Creates a single-linked list with one node.
     * @param first the first data item to store.
     */
    public SingleList(E first) {
        // A one-node list; its null rest makes it the tail.
        this(first, null);
    }

    /**
     * Creates a single-linked list node followed by the given list.
     * @param first the first data item to store.
     * @param rest pointer to the rest of the list
     */
    public SingleList(E first, SingleList<E> rest) {
        this.first = first;
        this.rest = rest;
    }

    /* iterator for all elements */
    public Iterator<E> iterator() {
        return new SelfIter(this);
    }

    /* appends the given node to the end of the list */
    public void appendToEnd(SingleList<E> node) {
        // Walks to the tail, which takes time linear in the length, then links node after it. node
        // keeps its own rest, so a whole list can be spliced on, and every list that shares this
        // tail sees the change.
        getEnd().rest = node;
    }

    /* returns pointer to the last node in the list*/
    private SingleList<E> getEnd() {
        // Recursive, adding one stack frame per node, so very long lists deepen the call stack.
        return (rest != null) ? rest.getEnd() : this;
    }

    private class SelfIter implements Iterator<E> {
        private SingleList<E> list;

        // base constructor
        public SelfIter(SingleList<E> list) {
            this.list = list;
        }

        // to call before next() which grabs data from node
        public boolean hasNext() {
            // list becomes null once the tail's element has been returned.
            return list != null;
        }

        // advances the list to the next node
        public E next() {
            if(!hasNext())
                throw new NoSuchElementException();
            // For a list 1 then 2, the first call returns 1 and moves to the node holding 2; the
            // second returns 2 and sets list to null.
            E ret = list.first;
            list = list.rest;
            return ret;
        }

        // not supported
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
