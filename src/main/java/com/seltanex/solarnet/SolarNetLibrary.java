/*
 * Keeps one library's display size and font family as a Morphia entity, and manages the message
 * sequences stored under its id. Each change is written to the datastore first and then pushed to
 * the registered librarian listeners, which are held only in memory. Finding, replacing and
 * removing a message all query sequences by libraryID plus title, so putMessage replaces a title
 * instead of adding a second copy.
 */
package com.seltanex.solarnet;

import com.seltanex.formats.Sequence;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.util.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Transient;
import org.mongodb.morphia.query.Query;

@Entity
public class SolarNetLibrary
{
    private static final String LOG_ID = "SN_LIBRARY";
    
    @Id
    public ObjectId id;
    public String libraryName;
    /**
     * These defaults apply to new libraries until setDisplayParameters or reload overwrites them.
     */
    public int displayWidth = 48;
    public int displayHeight = 27;
    public String fontFamily = "US DOT";
    
    public void init()
    {
        
    }
    
    /**
     * Saves at once so the datastore assigns the id before the library is returned; every message
     * method filters on that id.
     */
    static public SolarNetLibrary getNewLibrary(String libraryName) {
        SolarNetLibrary lib = new SolarNetLibrary();
        lib.libraryName = libraryName;
        SolarNetServer.getMorphiaDS().save(lib);
        return lib;
    }
    
    /**
     * A listener that is already registered is not added again, so each listener gets one callback
     * per change.
     */
    public void addListener(ClientConnection.SolarNetLibrarian listener)
    {
        synchronized(listeners)
        {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }
    
    public void removeListener(ClientConnection.SolarNetLibrarian listener)
    {
        synchronized(listeners)
        {
            listeners.remove(listener);
        }
    }
    
    /**
     * Transient, so Morphia does not store the listeners; every access locks this list.
     */
    @Transient
    private final ArrayList<ClientConnection.SolarNetLibrarian> listeners = new ArrayList<ClientConnection.SolarNetLibrarian>();
    
    public int getDisplayWidth()
    {
        return displayWidth;
    }
    
    public int getDisplayHeight()
    {
        return displayHeight;
    }
    

    /**
     * A width of -1 leaves both width and height unchanged, and a null family keeps the current
     * font; for example, (-1, 0, "X") changes only the family. The library is saved and listeners
     * are told even when nothing changed.
     */
    public void setDisplayParameters(int width, int height, String family)
    {
        if(width != -1) {
            displayWidth = width;
            displayHeight = height;
        }
        
        if (family != null) {
            fontFamily = family;
        }
        
        // Save a copy of this library in Mongo. 
        SolarNetServer.getMorphiaDS().save(this);
        
        notifyOfLibraryChange();
    }
    
    private void notifyOfLibraryChange()
    {
        for (ClientConnection.SolarNetLibrarian listener : getListeners())
        {
            listener.notifyOfLibraryChange(id);
        }
    }
    
    /**
     * Copies the list under the lock and returns the copy, so callbacks run without holding the
     * lock and a listener may add or remove itself during a notification.
     */
    private ClientConnection.SolarNetLibrarian[] getListeners()
    {
        ClientConnection.SolarNetLibrarian[] l;
        synchronized(listeners)
        {
            l = listeners.toArray(ClientConnection.SNL_NULL_ARRAY);
        }
        
        return l;
    }

    public Sequence findMessage(String messageName)
    {
        return SolarNetServer.getMorphiaDS().find(Sequence.class).filter("libraryID =", id).filter("title =", messageName).get();
    }
    
    /**
     * Reusing the stored sequence's mongoID makes the save overwrite that document instead of
     * storing a second one with the same title.
     */
    public void putMessage(Sequence message)
    {
        String title = message.getTitle();
        Sequence old = SolarNetServer.getMorphiaDS().find(Sequence.class).filter("libraryID =", id).filter("title =", title).get();
        if(old != null) {
            message.mongoID = old.mongoID;
        }
        
        message.save(SolarNetServer.getMorphiaDS(), id);
        notifyOfMessageChange(message);
    }
    
    public void notifyOfMessageChange(Sequence message)
    {
        for (ClientConnection.SolarNetLibrarian listener : getListeners())
        {
            listener.notifyOfNewMessage(this, message);
        }
    }
    
    /**
     * Listeners are told of the removal even when no sequence had that name; in that case null is
     * returned.
     */
    public Sequence removeMessage(String name)
    {
        Sequence msg = SolarNetServer.getMorphiaDS().find(Sequence.class).filter("libraryID =", id).filter("title =", name).get();
        if (msg != null) {
            SolarNetServer.getMorphiaDS().delete(msg);
        }
        
        notifyOfMessageRemoval(name);
        return msg;
    }
    
    public void notifyOfMessageRemoval(String name)
    {
        for (ClientConnection.SolarNetLibrarian listener : getListeners())
        {
            listener.notifyOfMessageDeletion(this, name);
        }
    }
    
    /**
     * Titles come back in the datastore's query order; a library with no messages gives a
     * zero-length array.
     */
    public String[] getMessageList()
    {
        List<Sequence> messages = SolarNetServer.getMorphiaDS().find(Sequence.class).filter("libraryID =", id).asList();

        String[] list = new String[messages.size()];
        int pos = 0;
        for(Sequence m : messages)
        {
            list[pos++] = m.getTitle();
        }
        
        return list;
    }

    /**
     * Reads only from the primary, so the latest write is seen, and copies only the display fields
     * and font family, not the name.
     */
    public void reload()
    {
        Query<SolarNetLibrary> query = SolarNetServer.getMorphiaDS().find(SolarNetLibrary.class).filter("_id =", id);
        query.queryPrimaryOnly();
        SolarNetLibrary stored = query.get();
        displayWidth = stored.displayWidth;
        displayHeight = stored.displayHeight;
        fontFamily = stored.fontFamily;

        notifyOfLibraryChange();
    }
    
    /**
     * Built as a reply (query false) with the size, the font family and the description of each
     * font in the family that the font archive knows; an MD5 with no description is left out.
     */
    public MsgLibraryDescription getLibraryDescription()
    {
        MsgLibraryDescription m = new MsgLibraryDescription();
        m.query = false;
        m.width = getDisplayWidth();
        m.height = getDisplayHeight();
        m.fontFamily = fontFamily;
        byte md5s[][] = Fonts.getFontFamilyMD5s(fontFamily);
        m.fonts = new ArrayList<FontDescriptionBlock>();
        for(byte md5[] : md5s) {
            FontDescriptionBlock fontDescription = SolarNetServer.fontArchive.getFontDescription(md5);
            if(fontDescription != null) {
                m.fonts.add(fontDescription);
            }
        }
        return m;
    }
    
    @Override
    public boolean equals(Object o) {
        if(o == null) {
            return false;
        }
        
        if(!(o instanceof SolarNetLibrary)) {
            return false;
        }
        
        SolarNetLibrary lib = (SolarNetLibrary)o;
        return 
            Utilities.safeEquals(id, lib.id) &&
            Utilities.safeEquals(libraryName, lib.libraryName) && 
            displayWidth == lib.displayWidth && 
            displayHeight == lib.displayHeight && 
            Utilities.safeEquals(fontFamily, lib.fontFamily);
    }
}
