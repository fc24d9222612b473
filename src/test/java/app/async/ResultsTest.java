/*
 * Checks that a value wrapped from null starts as null and accepts updates, and that the channel
 * factory turns it into a forwarding channel.
 */
package app.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultsTest {

    @Test
    public void wrappedValueHoldsNullAndUpdates() {
        MutableValue value = Results.wrapValue(null);
        assertNull(((MutableValueImpl) value).getValue());
        value.setValue("on");
        assertEquals("on", ((MutableValueImpl) value).getValue());
        assertTrue(ChannelFactory.create(value) instanceof ForwardingChannel);
    }
}
