/*
 * Pairs two in-process librarian endpoints so that each request or reply becomes the matching
 * librarian packet. That packet is handed straight to the partner's dispatchPacket on the caller's
 * thread. The pairing depends on construction order: the second object, built with the first as
 * its argument, links both ways. Each sending method is synchronized on its own object, so the
 * caller holds its own monitor, not the partner's, while the partner handles the packet.
 */
package com.seltanex.protocols.librarian;

import com.seltanex.formats.Sequence;

import java.io.IOException;

// Joins two finished LibrarianProtocols together, as a bridge to join a client to a server.
// All sends are routed directly to the other protocol's dispatchpacket.
public class LocalLibrarianProtocol extends LibrarianProtocol {
  /**
   * Set by this object's constructor, or by a later constructor that was passed this object. Every
   * sending method dereferences it, so an object created with null can only send once a partner
   * has been constructed around it.
   */
  public LocalLibrarianProtocol sibling; // For routing.
  
  public boolean isClient;
  
  // Links in a sibling, and sibs with it (also giving the sibling a link back to us of course).
  public LocalLibrarianProtocol(LocalLibrarianProtocol sibling, boolean client) {
    this.sibling = sibling;
    // Example: a = new LocalLibrarianProtocol(null, false) leaves a.sibling null; b = new
    // LocalLibrarianProtocol(a, true) sets b.sibling to a here and a.sibling to b on the next
    // line.
    if(sibling != null)
      sibling.sibling = this;

    isClient = client;
  }


  /**
   * Packets are delivered by direct calls, so no thread is needed; calling start only prints a
   * warning and a stack trace.
   */
  public void start() { System.out.println("Hey! LocalLibrarianProtocol.start() is not supposed to be run!"); Thread.dumpStack(); }
  /**
   * Does nothing, since this class reads no input of its own.
   */
  public void run() { }

  /**
   * Each method below follows the same pattern: build one packet from the arguments and deliver it
   * synchronously. Anything the partner's dispatchPacket throws therefore propagates to this
   * caller.
   */
  public synchronized void requestLibraryList() throws IOException { sibling.dispatchPacket(new LibrarianLibraryListRequestPacket()); }

  public synchronized void sendLibraryList(String[] list) throws IOException { sibling.dispatchPacket(new LibrarianLibraryListPacket(list)); }

  public synchronized void sendItem(Sequence item) throws IOException { sibling.dispatchPacket(new LibrarianItemInsertionPacket(item)); }
  public synchronized void sendLibraryItem(String libraryName, Sequence item) throws IOException {
    // The packet constructor takes the item first and the library name second, the reverse of this
    // method's parameter order.
    sibling.dispatchPacket(new LibrarianLibraryItemInsertionPacket(item, libraryName));
  }

  public synchronized void requestItem(String itemName) throws IOException { sibling.dispatchPacket(new LibrarianItemRequestPacket(itemName)); }
  public synchronized void requestLibraryItem(String libraryName, String itemName) throws IOException {
    // Same reversal: item name before library name.
    sibling.dispatchPacket(new LibrarianLibraryItemRequestPacket(itemName, libraryName));
  }

  public synchronized void requestItemList() throws IOException { sibling.dispatchPacket(new LibrarianItemListRequestPacket()); }
  public synchronized void requestLibraryItemList(String libraryName) throws IOException { sibling.dispatchPacket(new LibrarianLibraryItemListRequestPacket(libraryName)); }
  public synchronized void sendItemList(String[] list) throws IOException { sibling.dispatchPacket(new LibrarianItemListPacket(list)); }

  public synchronized void sendLibraryItemList(String libraryName, String[] list) throws IOException {
    // The list goes before the library name in the packet constructor.
    sibling.dispatchPacket(new LibrarianLibraryItemListPacket(list, libraryName));
  }

  public synchronized void deleteItem(String itemName) throws IOException { sibling.dispatchPacket(new LibrarianItemDeletionPacket(itemName)); }
  public synchronized void deleteLibraryItem(String libraryName, String itemName) throws IOException { sibling.dispatchPacket(new LibrarianLibraryItemDeletionPacket(itemName, libraryName)); }

  public synchronized void createLibrary(String libraryName) throws IOException { sibling.dispatchPacket(new LibrarianLibraryCreationPacket(libraryName)); }
  public synchronized void deleteLibrary(String libraryName) throws IOException { sibling.dispatchPacket(new LibrarianLibraryDeletionPacket(libraryName)); }
  public synchronized void renameLibrary(String libraryName, String newName) throws IOException { sibling.dispatchPacket(new LibrarianRenameLibraryPacket(libraryName, newName)); }
  
  public synchronized void queryActiveLibrary() throws IOException { sibling.dispatchPacket(new LibrarianActiveLibraryQueryPacket()); }
  public synchronized void setActiveLibrary(String libraryName) throws IOException { sibling.dispatchPacket(new LibrarianActiveLibraryPacket(libraryName)); }


  /**
   * The four font-restriction methods all pass the font name or list first and the library name
   * last to the packet constructor.
   */
  public synchronized void sendFontRestrictionList(String libraryName, String[] fontRestrictionList) throws IOException {
    sibling.dispatchPacket(new LibrarianLibraryFontRestrictionListPacket(fontRestrictionList, libraryName));
  }

  public synchronized void queryFontRestrictionList(String libraryName) throws IOException {
    sibling.dispatchPacket(new LibrarianLibraryFontRestrictionListQueryPacket(libraryName));
  }

  public synchronized void addFontToRestrictionList(String libraryName, String fontName) throws IOException {
    sibling.dispatchPacket(new LibrarianLibraryFontRestrictionListInsertionPacket(fontName, libraryName));
  }

  public synchronized void removeFontFromRestrictionList(String libraryName, String fontName) throws IOException {
    sibling.dispatchPacket(new LibrarianLibraryFontRestrictionListDeletionPacket(fontName, libraryName));
  }


  public synchronized void acknowledgeInsertion(String libraryName, String sequenceTitle) throws IOException {
    // Acknowledgement packets keep the library-then-title order of the parameters, unlike the item
    // packets above.
    sibling.dispatchPacket(new LibrarianInsertionAcknowledgementPacket(libraryName, sequenceTitle));
  }
  public synchronized void acknowledgeDeletion(String libraryName, String sequenceTitle) throws IOException {
    sibling.dispatchPacket(new LibrarianDeletionAcknowledgementPacket(libraryName, sequenceTitle));
  }

  public synchronized void sendError(int errorId, String errorString) throws IOException {
    sibling.dispatchPacket(new LibrarianErrorPacket(errorId, errorString));
  }

  public synchronized void sendReadOnly(String id, boolean readOnly) throws IOException {
    sibling.dispatchPacket(new LibrarianLibraryReadOnlyFlagPacket(id, readOnly));
  }
  
  public synchronized void queryReadOnly(String id) throws IOException {
    sibling.dispatchPacket(new LibrarianLibraryReadOnlyFlagQueryPacket(id));
  }
  
  /**
   * id becomes the packet's libraryName, and the flag is delivered as a boolean field rather than
   * the 1/0 byte used on a stream.
   */
  public synchronized void sendSpecialEffectsEnabled(String id, boolean specialEffectsEnabled) throws IOException {
    sibling.dispatchPacket(new LibrarianSpecialEffectsEnabledPacket(id, specialEffectsEnabled));
  }
  
  public synchronized void querySpecialEffectsEnabled(String id) throws IOException {
    sibling.dispatchPacket(new LibrarianSpecialEffectsEnabledQueryPacket(id));
  }
  

  /**
   * As with the font methods, the auxiliary argument comes before libraryName in each of these
   * four packet constructors.
   */
  public synchronized void sendAuxiliaryLibraryList(String libraryName, String[] auxiliaryLibraryList) throws IOException {
    sibling.dispatchPacket(new LibrarianAuxiliaryLibraryListPacket(auxiliaryLibraryList, libraryName));
  }
  
  public synchronized void queryAuxiliaryLibraryList(String libraryName) throws IOException {
    sibling.dispatchPacket(new LibrarianAuxiliaryLibraryListQueryPacket(libraryName));
  }
  
  public synchronized void attachAuxiliaryLibrary(String libraryName, String auxiliaryList) throws IOException {
    sibling.dispatchPacket(new LibrarianAuxiliaryLibraryAttachmentPacket(auxiliaryList, libraryName));
  }
  
  public synchronized void detachAuxiliaryLibrary(String libraryName, String auxiliaryList) throws IOException {
    sibling.dispatchPacket(new LibrarianAuxiliaryLibraryDetachmentPacket(auxiliaryList, libraryName));
  }



  public synchronized void noSuchSequence(String libraryName, String sequenceName) throws IOException {
    sibling.dispatchPacket(new LibrarianNoSuchSequencePacket(libraryName, sequenceName));
  }
  
  /**
   * Always dispatches the revision packet; nothing here checks whether the partner supports it.
   */
  public synchronized void notifyOfRevisionIfSupported(int revisionID) throws IOException {
    sibling.dispatchPacket(new LibrarianRevisionNumberPacket(revisionID));
  }
  
  public String toString() {
    return "LocalLibrarianProtocol";
  }
  
}
