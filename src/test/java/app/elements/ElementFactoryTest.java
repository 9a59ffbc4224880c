/*
 * Checks that a user element saved through ElementFactory survives clear. After create, update,
 * setParam and save, the cache is cleared, so the next create must read the title, the contact
 * flag and the USER_GROUP param back from storage. The type's source must then find id 15 and not
 * find id 16.
 */
package app.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.Contact;
import model.ElementCodec;

@RunWith(RobolectricTestRunner.class)
public class ElementFactoryTest {

    @Test
    public void storedElementIsFoundAgainByItsKey() {
        ElementFactory.clear();
        Contact user = (Contact) ElementFactory.create(15, ElementCodec.TYPE_USER);
        user.update("Анна Петрова", null, ElementCodec.FLAG_CONTACT);
        user.setParam("USER_GROUP", "3");
        ElementFactory.save(user);
        ElementFactory.clear();

        Contact found = (Contact) ElementFactory.create(15, ElementCodec.TYPE_USER);
        assertEquals("Анна Петрова", found.getTitle());
        assertTrue(found.isContact());
        assertEquals(3, found.getGroup().getId());
        assertEquals(found, ElementFactory.getSource(ElementCodec.TYPE_USER).findById(15));
        assertNull(ElementFactory.getSource(ElementCodec.TYPE_USER).findById(16));
    }
}
