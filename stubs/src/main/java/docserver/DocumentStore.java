/*
 * Stand-in for the document server that the test client talks to (not part of this project): the
 * site's folder on disk and the state the server keeps in memory, with the rules of
 * shared/PROTOCOL.md for WebDAV locks, checkouts, short-term locks, versions and checkin comments.
 */
package docserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class DocumentStore
{
    /** A rule of the server that a request breaks; FPSE answers it with a status error. */
    static class RuleException extends Exception
    {
        RuleException(String message)
        {
            super(message);
        }
    }

    /** Checkout state of one document. expires is 0 for a checkout, else the end of a short-term lock. */
    static class Document
    {
        String holder;
        long expires;
        int version = 1;
        String comment;
    }

    static class Lock
    {
        String token;
        long expires;
    }

    final Path root;
    final String site;
    private final Map<String, Document> documents = new HashMap<String, Document>();
    private final Map<String, Lock> locks = new HashMap<String, Lock>();

    DocumentStore(Path root, String site)
    {
        this.root = root.toAbsolutePath().normalize();
        this.site = site;
    }

    /**
     * The site-relative name of a server-relative path ("" for the site), or null outside the site.
     */
    String siteRelative(String path)
    {
        path = path.replaceAll("/{2,}", "/");
        if (path.endsWith("/"))
        {
            path = path.substring(0, path.length() - 1);
        }
        if (path.equals(site))
        {
            return "";
        }
        return path.startsWith(site + "/") ? path.substring(site.length() + 1) : null;
    }

    /**
     * The site-relative name of a url as FPSE bodies carry it: plain text, absolute, server-relative
     * or site-relative. Null outside the site.
     */
    String siteName(String url)
    {
        int scheme = url.indexOf("://");
        if (scheme >= 0)
        {
            int slash = url.indexOf('/', scheme + 3);
            url = slash < 0 ? "/" : url.substring(slash);
        }
        return url.startsWith("/") ? siteRelative(url) : siteRelative(site + "/" + url);
    }

    /** The file or folder of a site-relative name, or null where the name leaves the site's folder. */
    Path file(String name)
    {
        Path file = root.resolve(name).normalize();
        return file.startsWith(root) ? file : null;
    }

    boolean isFile(String name)
    {
        return name != null && file(name) != null && Files.isRegularFile(file(name));
    }

    boolean isFolder(String name)
    {
        return name != null && file(name) != null && Files.isDirectory(file(name));
    }

    Document document(String name)
    {
        Document document = documents.get(name);
        if (document == null)
        {
            document = new Document();
            documents.put(name, document);
        }
        return document;
    }

    /** Who has the document checked out or locked short-term; null when it is free or the lock ran out. */
    String holder(String name)
    {
        Document document = document(name);
        if (document.holder != null && document.expires != 0 && document.expires < System.currentTimeMillis())
        {
            document.holder = null;
        }
        return document.holder;
    }

    private void requireFile(String name) throws RuleException
    {
        if (!isFile(name))
        {
            throw new RuleException("File not found: " + name);
        }
    }

    private void requireFreeOrHeldBy(String user, String name) throws RuleException
    {
        String holder = holder(name);
        if (holder != null && !holder.equals(user))
        {
            throw new RuleException("Document " + name + " is checked out by " + holder);
        }
    }

    /** A checkout for minutes 0, else a short-term lock; the holder renews it, or turns a short-term lock into a checkout. */
    void checkout(String user, String name, int minutes) throws RuleException
    {
        requireFile(name);
        requireFreeOrHeldBy(user, name);
        Document document = document(name);
        boolean keepCheckout = user.equals(document.holder) && document.expires == 0;
        document.holder = user;
        if (minutes == 0)
        {
            document.expires = 0;
        }
        else if (!keepCheckout)
        {
            document.expires = System.currentTimeMillis() + minutes * 60000L;
        }
    }

    void uncheckout(String user, String name) throws RuleException
    {
        requireFile(name);
        requireFreeOrHeldBy(user, name);
        document(name).holder = null;
    }

    void checkin(String user, String name, String comment) throws RuleException
    {
        requireFile(name);
        if (!user.equals(holder(name)))
        {
            throw new RuleException("Document " + name + " is not checked out by " + user);
        }
        Document document = document(name);
        document.version++;
        document.comment = comment;
        document.holder = null;
    }

    /** The unexpired WebDAV lock on a name, or null. */
    Lock lockOf(String name)
    {
        Lock lock = locks.get(name);
        if (lock != null && lock.expires < System.currentTimeMillis())
        {
            locks.remove(name);
            lock = null;
        }
        return lock;
    }

    /**
     * Takes a new lock when token is null, else refreshes the lock that token holds. Null when
     * another lock is held or the token holds none.
     */
    Lock lock(String name, String token, int seconds)
    {
        Lock lock = lockOf(name);
        if (token == null)
        {
            if (lock != null)
            {
                return null;
            }
            lock = new Lock();
            lock.token = "opaquelocktoken:" + UUID.randomUUID();
            locks.put(name, lock);
        }
        else if (lock == null || !lock.token.equals(token))
        {
            return null;
        }
        lock.expires = System.currentTimeMillis() + seconds * 1000L;
        return lock;
    }

    boolean unlock(String name, String token)
    {
        Lock lock = lockOf(name);
        if (lock == null || !lock.token.equals(token))
        {
            return false;
        }
        locks.remove(name);
        return true;
    }
}
