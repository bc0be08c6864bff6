/*
 * A queue with a fixed capacity, backed by a LinkedList, that keeps only the newest elements. When
 * the queue is full, offer drops the head before it appends. add and addAll route through offer,
 * so they evict in the same way, while the other Queue methods go straight to the delegate. get
 * and set give index access by copying the queue into an array, so each costs time proportional to
 * the size.
 */
package com.umeng.spm.ext;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 有界队列
 */
public class BoundedQueue<E> implements Queue<E>  {

    private Queue<E> delegate;
    private int capacity;

    @Override
    public boolean offer(E e) {
        // Example: with capacity 3 and contents [a,b,c], offer(d) polls a and leaves [b,c,d]. A
        // capacity of zero still keeps one element, because the poll runs before the append.
        if (delegate.size() >= capacity){
            delegate.poll();
        }
        return delegate.offer(e);
    }

    @Override
    public E poll() {
        return delegate.poll();
    }

    public BoundedQueue(int capacity) {
        this.delegate = new LinkedList<E>();
        this.capacity = capacity;
    }

    public Queue<E> getDelegate() {
        return delegate;
    }

    public int getCapacity() {
        return capacity;
    }

    @Override
    public boolean add(E e) {
        return offer(e);
    }

    public E element() {
        return delegate.element();
    }

    public E peek() {
        return delegate.peek();
    }

    @Override
    public boolean isEmpty() {
        return delegate.size() == 0;
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public E remove() {
        return delegate.remove();
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean changed = false;
        for (E e : c) {
            // Returns true if any element was appended; when c is longer than the capacity, its
            // earlier elements are evicted by its later ones.
            changed |= offer(e);
        }
        return changed;
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    public boolean contains(Object o) {
        return delegate.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return delegate.containsAll(c);
    }

    @Override
    public Iterator<E> iterator() {
        return delegate.iterator();
    }

    public boolean remove(Object o) {
        return delegate.remove(o);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return delegate.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return delegate.retainAll(c);
    }

    @Override
    public Object[] toArray() {
        return delegate.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return delegate.toArray(a);
    }


    public E get(int index) {

        E res = null;
        int sz = delegate.size();

        // Index 0 is the head, which is the oldest element; an out-of-range index gives null
        // rather than an exception.
        if (index < 0 || index >= sz) {
            // out of range: returns null
        } else {
            Object[] arr = new Object[sz];
            delegate.toArray(arr);
            res = (E)arr[index];
        }

        return res;
    }


    public boolean set(int index, E e) {

        int sz = delegate.size();

        if (index < 0 || index >= sz) {
            return false;
        } else {
            Object[] arr = new Object[sz];
            delegate.toArray(arr);
            arr[index] = e;
            // The delegate is rebuilt from the copied array in the same order, with only the slot
            // at index replaced.
            delegate.clear();
            for (int i = 0; i < sz; i++) {
                // The elements are put back through the delegate's own offer, so no eviction runs;
                // the size stays sz.
                delegate.offer((E)arr[i]);
            }
        }

        return true;
    }

}
