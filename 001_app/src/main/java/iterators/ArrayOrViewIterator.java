/*
 * Iterates either the elements of an Object[] when kind is 0 or the child views of a ViewGroup for
 * any other kind, with position holding the index of the next element to return. Only the view
 * case supports remove.
 */
package iterators;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ArrayOrViewIterator implements Iterator 
{
	public int position = 0;
	public final int kind;
	public final Object source;
	public ArrayOrViewIterator(int kind, Object source) 
	{ 
		this.kind = kind;
		this.source = source;
	}
	
	@Override
	public final boolean hasNext() 
	{
		switch(kind) 
		{
			case 0: return this.position < ((Object[])source).length;
			default: return this.position < ((ViewGroup)source).getChildCount();
		}
	}
	
	@Override
	public final Object next() 
	{
		switch(kind) 
		{
			case 0: try 
			{
				return ((Object[])source)[this.position++];
			} catch(ArrayIndexOutOfBoundsException e) 
			{
				// The failed read has already advanced position, so it is stepped back before
				// reporting exhaustion, keeping hasNext consistent.
				this.position--;
				throw new NoSuchElementException(e.getMessage());
			}
			default: 
			{
				int index = this.position++;
				final View result = ((ViewGroup)source).getChildAt(index);
				// getChildAt yields null past the last child; position stays advanced in that
				// case.
				if (result == null) throw new IndexOutOfBoundsException();
				return result;
			}
		}
	}

	@Override
	public final void remove() 
	{
		switch(kind) 
		{
			case 0: throw new UnsupportedOperationException("Operation is not supported for read-only collection");
			default: 
				// Deletes the child last returned by next and steps position back, so the
				// following child, now at that index, is returned next.
				int index = --this.position;
				((ViewGroup)source).removeViewAt(index);
		}
	}
}
