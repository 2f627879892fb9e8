/*
 * Checks that IntervalSequence, built with 5 and 1 over a six-item source, loses no source item
 * when special positions are skipped.
 */
package valnonix.apps.libcommon.collections.sequence;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IntervalSequenceTest
{
    @Test
    public void indexesBeforeTheStartAreAllItems()
    {
        final List<String> items = Arrays.asList("a", "b", "c", "d", "e", "f");
        // Six items, so reading all non-special positions must give a, b, c, d, e, f back in
        // source order. None may be dropped or repeated.
        IntervalSequence<String> sequence = new IntervalSequence<>(5, 1, new Source<String>()
        {
            @Override
            public int size()
            {
                return items.size();
            }

            @Override
            public String get(int index)
            {
                return items.get(index);
            }
        });

        List<String> shown = new ArrayList<>();
        // Runs over the sequence's own size, which counts special positions as well as items.
        for (int i = 0; i < sequence.size(); i++)
        {
            if (!sequence.isSpecial(i))
                shown.add(sequence.get(i));
        }
        assertEquals(items, shown);
    }
}
