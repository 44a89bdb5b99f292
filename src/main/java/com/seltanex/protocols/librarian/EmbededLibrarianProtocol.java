/*
 * Lets librarian packets travel inside another connection's stream instead of over a connection of
 * their own. Each sending method locks this object and then the wrapped SecureProtocol's sendLock.
 * It calls startPacket with this instance's identifier, writes one packet at protocolVersion to
 * that protocol's out stream, and then calls finishPacket with the same identifier. setInput
 * supplies the incoming stream and the version, so it should run before any send for the version
 * on the wire to be the agreed one.
 */
package com.seltanex.protocols.librarian;

import com.seltanex.formats.Sequence;
import com.seltanex.protocols.secure.SecureProtocol;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Special version of LibrarianProtocol that can embed inside other protocols.
 */
public class EmbededLibrarianProtocol extends LibrarianProtocol
{
        
    /**
     * Carrier connection passed in at construction; every packet this class sends goes through its
     * out stream while its sendLock is held.
     */
    final SecureProtocol protocol;
    /**
     * Tag passed to both startPacket and finishPacket around each packet; it is final, so every
     * packet from this instance carries the same tag.
     */
    final int identifier;
    
    /**
     * Stores only the carrier and the tag; the input stream and version arrive later through
     * setInput, so until then protocolVersion holds whatever the inherited field starts with.
     */
    public EmbededLibrarianProtocol(SecureProtocol sp, int ident)
    {
        protocol = sp;
        identifier = ident;
    }
    
    /**
     * Installs the stream that packets are read from and the version used to encode outgoing ones.
     * It sets the inherited authenticated flag directly, with no exchange on the wire.
     */
    public void setInput(DataInputStream in, int version)
    {
        this.in = in;
        protocolVersion = version;
        authenticated = true;
    }
    
    
    /**
     * Returns the version handed to setInput, not a value worked out by this class.
     */
    @Override
    public int getProtocolVersion()
    {
        return protocolVersion;
    }
    
    /**
     * Unlike the other senders, this takes a packet that is already built and lets its own write
     * method choose the encoding. For the packet classes shown, write and the static writePacket
     * emit the same bytes, so either route gives the same wire form.
     */
    @Override
    public synchronized void send(LibrarianPacket p) throws IOException
    {
        // Holding sendLock across startPacket, the write and finishPacket stops any other thread
        // that locks sendLock from writing between them, so one packet's bytes stay together on
        // the shared stream. Every sending method here takes this object's monitor first and
        // sendLock second.
        synchronized(protocol.sendLock)
        {
            // Must come before any byte of the packet and be paired with finishPacket under the
            // same identifier. If the write throws, finishPacket is skipped and the exception
            // leaves the block with both locks released.
            protocol.startPacket(identifier);
            p.write(protocol.out,protocolVersion);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void requestLibraryList() throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianLibraryListRequestPacket.writePacket(protocol.out,protocolVersion);
            protocol.finishPacket(identifier);
        }
    }

    
    @Override
    public synchronized void sendLibraryList(String[] list) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianLibraryListPacket.writePacket(protocol.out,protocolVersion, list);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void sendItem(Sequence item) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianItemInsertionPacket.writePacket(protocol.out,protocolVersion, item);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void acknowledgeInsertion(String libraryName, String title) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianInsertionAcknowledgementPacket.writePacket(protocol.out,protocolVersion, libraryName, title);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void sendLibraryItem(String libraryName, Sequence item) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            // The packet writer takes the item before the library name, the reverse of this
            // method's parameters, so the arguments are passed swapped.
            LibrarianLibraryItemInsertionPacket.writePacket(protocol.out,protocolVersion, item, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void requestItem(String itemName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianItemRequestPacket.writePacket(protocol.out,protocolVersion, itemName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void requestLibraryItem(String libraryName, String itemName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            // Item name goes before library name here, reversing this method's parameter order to
            // match the writer.
            LibrarianLibraryItemRequestPacket.writePacket(protocol.out,protocolVersion, itemName, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void requestItemList() throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianItemListRequestPacket.writePacket(protocol.out,protocolVersion);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void requestLibraryItemList(String libraryName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianLibraryItemListRequestPacket.writePacket(protocol.out,protocolVersion, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void sendItemList(String[] list) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianItemListPacket.writePacket(protocol.out,protocolVersion, list);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void sendLibraryItemList(String libraryName, String[] list) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            // List before library name, again swapped to fit the writer's parameter order.
            LibrarianLibraryItemListPacket.writePacket(protocol.out,protocolVersion, list, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void deleteItem(String itemName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianItemDeletionPacket.writePacket(protocol.out,protocolVersion, itemName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void deleteLibraryItem(String libraryName, String itemName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            // Item name first, library name second, as the deletion writer expects.
            LibrarianLibraryItemDeletionPacket.writePacket(protocol.out,protocolVersion, itemName, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void createLibrary(String libraryName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianLibraryCreationPacket.writePacket(protocol.out,protocolVersion, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void deleteLibrary(String libraryName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianLibraryDeletionPacket.writePacket(protocol.out,protocolVersion, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void renameLibrary(String libraryName, String newName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            // Both names keep this method's order: the current name first, then the new one.
            LibrarianRenameLibraryPacket.writePacket(protocol.out,protocolVersion, libraryName, newName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void queryActiveLibrary() throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianActiveLibraryQueryPacket.writePacket(protocol.out,protocolVersion);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void setActiveLibrary(String libraryName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianActiveLibraryPacket.writePacket(protocol.out,protocolVersion, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void sendFontRestrictionList(String libraryName, String[] list) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            // List before library name, matching the writer's order.
            LibrarianLibraryFontRestrictionListPacket.writePacket(protocol.out,protocolVersion, list, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void queryFontRestrictionList(String libraryName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianLibraryFontRestrictionListQueryPacket.writePacket(protocol.out,protocolVersion, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void addFontToRestrictionList(String libraryName, String fontName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            // Font name first and library name second, reversed from this method's parameters.
            LibrarianLibraryFontRestrictionListInsertionPacket.writePacket(protocol.out,protocolVersion, fontName, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void removeFontFromRestrictionList(String libraryName, String fontName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianLibraryFontRestrictionListDeletionPacket.writePacket(protocol.out,protocolVersion, fontName, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void acknowledgeDeletion(String libraryName, String title) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianDeletionAcknowledgementPacket.writePacket(protocol.out,protocolVersion, libraryName, title);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void sendError(int errorCode, String errorText) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianErrorPacket.writePacket(protocol.out,protocolVersion, errorCode, errorText);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void sendReadOnly(String libraryName, boolean readOnly) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianLibraryReadOnlyFlagPacket.writePacket(protocol.out,protocolVersion, libraryName, readOnly);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void queryReadOnly(String libraryName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianLibraryReadOnlyFlagQueryPacket.writePacket(protocol.out,protocolVersion, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void sendSpecialEffectsEnabled(String libraryName, boolean enabled) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianSpecialEffectsEnabledPacket.writePacket(protocol.out,protocolVersion, libraryName, enabled);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void querySpecialEffectsEnabled(String libraryName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianSpecialEffectsEnabledQueryPacket.writePacket(protocol.out,protocolVersion, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void sendAuxiliaryLibraryList(String libraryName, String[] list) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            // The writer puts out type byte 0x1D, the library name, a 16-bit count and then each
            // name. For example, a list ["a","b"] for library "L" goes out as 0x1D, "L", 2, "a",
            // "b".
            LibrarianAuxiliaryLibraryListPacket.writePacket(protocol.out,protocolVersion, list, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void queryAuxiliaryLibraryList(String libraryName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            // Writes type byte 0x1C followed by the library name.
            LibrarianAuxiliaryLibraryListQueryPacket.writePacket(protocol.out,protocolVersion, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void attachAuxiliaryLibrary(String libraryName, String auxiliaryName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            // The auxiliary name is passed first because the attachment writer takes the attached
            // name first. That writer still puts the library name first on the wire.
            LibrarianAuxiliaryLibraryAttachmentPacket.writePacket(protocol.out,protocolVersion, auxiliaryName, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void detachAuxiliaryLibrary(String libraryName, String auxiliaryName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            // Same argument order as attachment; the detachment writer uses type 0x1B and puts the
            // library name first on the wire.
            LibrarianAuxiliaryLibraryDetachmentPacket.writePacket(protocol.out,protocolVersion, auxiliaryName, libraryName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void noSuchSequence(String libraryName, String sequenceName) throws IOException
    {
        synchronized(protocol.sendLock)
        {
            protocol.startPacket(identifier);
            LibrarianNoSuchSequencePacket.writePacket(protocol.out,
                                                    protocolVersion,
                                                    libraryName, sequenceName);
            protocol.finishPacket(identifier);
        }
    }


    @Override
    public synchronized void notifyOfRevisionIfSupported(int revisionID) throws IOException
    {
        // Only versions 11 and above get the revision packet. At version 10, for example, the
        // method returns without writing anything and without an error.
        if ( protocolVersion >= 11) {
            synchronized(protocol.sendLock)
            {
                protocol.startPacket(identifier);
                LibrarianRevisionNumberPacket.writePacket(protocol.out,
                                                          protocolVersion,
                                                          revisionID);
                protocol.finishPacket(identifier);
            }
        }
    }


    @Override
    public String toString()
    {
        // Fixed text that includes neither the identifier nor the version.
        return "EmbededLibrarianProtocol";
    }
}
