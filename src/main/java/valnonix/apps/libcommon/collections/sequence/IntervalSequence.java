/*
 * Presents a Source as a longer sequence with a special slot at index start and every interval+1
 * positions after it, plus one at the end when the source is no longer than start. A start of 0
 * inserts no slots and passes everything straight through.
 */
package valnonix.apps.libcommon.collections.sequence;

public class IntervalSequence<T> implements SkipSequence<T>
{
    private int start;
    private int interval;
    private Source<T> source;

    public IntervalSequence(int startFrom, int interval, Source<T> source)
    {
        this.start = startFrom;
        this.interval = interval;
        this.source = source;
    }

    @Override
    public boolean isSpecial(int index)
    {
        if (start == 0)
            return false;

        int length = source.size();

        if (length <= start && index == length)
            return true;

        return index >= start && (index - start) % (interval + 1) == 0;
    }

    @Override
    public int size()
    {
        int length = source.size();

        if (start == 0)
            return length;

        return length <= start ? length + 1 : length + 1 + (length - start - 1) / interval;
    }

    @Override
    public T get(int index)
    {
        if (start == 0)
            return source.get(index);

        // Each index maps back by subtracting the slots before it: with start 2 and interval 3,
        // indices 2 and 6 are special, and index 7 reads source item 7-1-1=5.
        return index < start ? source.get(index) : source.get(index - 1 - (index - start) / (interval + 1));
    }
}
