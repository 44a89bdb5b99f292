/*
 * Base class for receiving decoded librarian packets and connection events: each packet's
 * runHandler calls the method on this class that matches its type, as LibrarianRenameLibraryPacket
 * and LibrarianRevisionNumberPacket show. Every method has an empty body, so a subclass overrides
 * only the callbacks it needs and silently ignores the rest. LibrarianProtocol runs these
 * callbacks for each registered handler in registration order. It also calls setProtocolHandler
 * when the handler is registered through addListener.
 */
package com.seltanex.protocols.librarian;

public abstract class LibrarianPacketHandler
{
    /**
     * LibrarianProtocol.addListener calls this on every registration, including when the handler
     * is already in its list. Override it to keep a reference to the protocol. The default keeps
     * nothing.
     */
    public void setProtocolHandler(LibrarianProtocol p) {};
    
    /**
     * Each packet callback runs while LibrarianProtocol holds the lock on its listener list. A
     * callback that throws has its exception printed, and the remaining handlers still receive the
     * packet.
     */
    public void itemInsertionPacket(LibrarianItemInsertionPacket p) {}
    public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {}
    public void itemRequestPacket(LibrarianItemRequestPacket p) {}
    public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {}
    public void itemListRequestPacket(LibrarianItemListRequestPacket p) {}
    public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p) {}
    public void itemListPacket(LibrarianItemListPacket p) {}
    public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {}
    
    public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) {}
    public void errorPacket(LibrarianErrorPacket p) {}
    public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p) {}
    
    public void itemDeletionPacket(LibrarianItemDeletionPacket p) {}
    public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p) {}
    
    public void activeLibraryQueryPacket(LibrarianActiveLibraryQueryPacket p) {}
    public void activeLibraryPacket(LibrarianActiveLibraryPacket p) {}
    
    public void libraryCreationPacket(LibrarianLibraryCreationPacket p) {}
    public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p) {}
    
    public void libraryFontRestrictionListPacket(LibrarianLibraryFontRestrictionListPacket p) {}
    public void libraryFontRestrictionListInsertionPacket(LibrarianLibraryFontRestrictionListInsertionPacket p) {}
    public void libraryFontRestrictionListDeletionPacket(LibrarianLibraryFontRestrictionListDeletionPacket p) {}
    public void libraryFontRestrictionListQueryPacket(LibrarianLibraryFontRestrictionListQueryPacket p) {}

    public void renameLibraryPacket(LibrarianRenameLibraryPacket p) {}
    
    public void libraryReadOnlyFlagPacket(LibrarianLibraryReadOnlyFlagPacket p) {}
    public void libraryReadOnlyFlagQueryPacket(LibrarianLibraryReadOnlyFlagQueryPacket p) {}
    
    public void specialEffectsEnabledPacket(LibrarianSpecialEffectsEnabledPacket p) {};
    public void specialEffectsEnabledQueryPacket(LibrarianSpecialEffectsEnabledQueryPacket p) {};
    
    public void auxiliaryLibraryAttachmentPacket(LibrarianAuxiliaryLibraryAttachmentPacket p) {};
    public void auxiliaryLibraryDetachmentPacket(LibrarianAuxiliaryLibraryDetachmentPacket p) {};
    public void auxiliaryLibraryListQueryPacket(LibrarianAuxiliaryLibraryListQueryPacket p) {};
    public void auxiliaryLibraryListPacket(LibrarianAuxiliaryLibraryListPacket p) {};

    public void libraryListRequestPacket(LibrarianLibraryListRequestPacket librarianLibraryListRequestPacket) {}
    public void libraryListPacket(LibrarianLibraryListPacket librarianLibraryListPacket) {}
    public void noSuchSequencePacket(LibrarianNoSuchSequencePacket librarianNoSuchSequencePacket) {}
    /**
     * This is reached through LibrarianRevisionNumberPacket.runHandler for type byte 0x21.
     * LibrarianProtocol only sends that packet when the negotiated version is at least 11, but it
     * decodes incoming ones at any version.
     */
    public void revision(LibrarianRevisionNumberPacket librarianRevisionNumberPacket){}
    

    /**
     * These are called from LibrarianProtocol.connectionOpened and connectionClosed, one handler
     * at a time under the listener lock, with exceptions caught per handler.
     */
    public void librarianConnectionOpened() {}
    public void librarianConnectionClosed() {}
}
