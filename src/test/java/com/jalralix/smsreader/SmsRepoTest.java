/*
 * SmsRepo's public calls that no screen makes yet (threads, markAllRead, contacts, clearNames),
 * run against the phone's providers as a caller would, and the thread grouping they rest on.
 */
package com.jalralix.smsreader;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** SmsRepo's conversation, contacts and name-cache calls. */
public class SmsRepoTest extends Host {

    /** Newest thread first, its newest message as summary, unread inbox rows counted. */
    @Test
    public void threadsGroupNewestFirstWithUnreadCounts() {
        grant();
        put("inbox", "01711111111", "first", 1000);
        put("inbox", "bKash", "payment", 2000);
        put("inbox", "01711111111", "second", 3000);
        put("sent", "01711111111", "reply", 4000);
        List<SmsRepo.Thread> t = SmsRepo.threads(app);
        assertEquals(2, t.size());
        assertEquals("01711111111", t.get(0).address);
        assertEquals("reply", t.get(0).snippet);
        assertTrue(t.get(0).lastOut);
        assertEquals(3, t.get(0).count);
        assertEquals(2, t.get(0).unread);
        assertEquals("bKash", t.get(1).name);
        assertFalse(t.get(1).lastOut);
    }

    /** Without READ_SMS the reader returns an empty list instead of throwing. */
    @Test
    public void threadsEmptyWithoutPermission() {
        put("inbox", "01711111111", "first", 1000);
        assertTrue(SmsRepo.threads(app).isEmpty());
    }

    /** Every inbox row becomes read. */
    @Test
    public void markAllReadClearsUnread() {
        grant();
        put("inbox", "01711111111", "a", 1000);
        put("inbox", "01722222222", "b", 2000);
        SmsRepo.markAllRead(app);
        for (SmsRepo.Thread t : SmsRepo.threads(app)) assertEquals(0, t.unread);
    }

    /** Contacts sorted by name, rows without a number and repeats dropped. */
    @Test
    public void contactsDeduplicatedByNameAndNumber() {
        grant();
        contacts.add("bob", "01711111111");
        contacts.add("Ann", "017-1111");
        contacts.add("Ann", "0171111");
        contacts.add("Cid", "");
        List<SmsRepo.Contact> c = SmsRepo.contacts(app);
        assertEquals(2, c.size());
        assertEquals("Ann", c.get(0).name);
        assertEquals("017-1111", c.get(0).number);
        assertEquals("bob", c.get(1).name);
    }

    /** A name stays cached until clearNames(), then the new contact name is looked up. */
    @Test
    public void clearNamesLooksUpAgain() {
        grant();
        SmsRepo.clearNames();
        assertEquals("01733333333", SmsRepo.name(app, "01733333333"));
        contacts.add("Rahim", "01733333333");
        assertEquals("01733333333", SmsRepo.name(app, "01733333333"));
        SmsRepo.clearNames();
        assertEquals("Rahim", SmsRepo.name(app, "01733333333"));
    }
}
