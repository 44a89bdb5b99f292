/*
 * Handler that accepts every librarian packet callback and every connection event and does nothing
 * with any of them. A subclass overrides only the callbacks it cares about. The rest stay as empty
 * methods, so a packet whose runHandler lands here is dropped without effect. The only state is
 * the protocol reference stored by setProtocolHandler, which subclass code can read through the
 * public field.
 */
package com.seltanex.protocols.librarian;

public class LibrarianListener extends LibrarianPacketHandler {

	/**
	 * Null until setProtocolHandler is called; after that it holds the last protocol passed in,
	 * replacing any earlier one.
	 */
	public LibrarianProtocol protocol;
	
	@Override
	public void setProtocolHandler(LibrarianProtocol p) {
		protocol = p;
	}

	/**
	 * Each packet callback from here on has an empty body, so receiving such a packet changes no
	 * state and sends no reply unless a subclass overrides it.
	 */
	@Override
	public void itemInsertionPacket(LibrarianItemInsertionPacket p) {	
	}

	@Override
	public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {	
	}

	@Override
	public void itemRequestPacket(LibrarianItemRequestPacket p) {	
	}

	@Override
	public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {	
	}

	@Override
	public void itemListRequestPacket(LibrarianItemListRequestPacket p) {
	}

	@Override
	public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p) {
	}

	@Override
	public void itemListPacket(LibrarianItemListPacket p) {
	}

	@Override
	public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
	}

	@Override
	public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) {
	}

	@Override
	public void errorPacket(LibrarianErrorPacket p) {
	}

	@Override
	public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p) {
	}

	@Override
	public void itemDeletionPacket(LibrarianItemDeletionPacket p) {
	}

	@Override
	public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p) {
	}

	@Override
	public void activeLibraryQueryPacket(LibrarianActiveLibraryQueryPacket p) {
	}

	@Override
	public void activeLibraryPacket(LibrarianActiveLibraryPacket p) {
	}

	@Override
	public void libraryCreationPacket(LibrarianLibraryCreationPacket p) {
	}

	@Override
	public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p) {
	}

	@Override
	public void libraryFontRestrictionListPacket(LibrarianLibraryFontRestrictionListPacket p) {
	}

	@Override
	public void libraryFontRestrictionListInsertionPacket(LibrarianLibraryFontRestrictionListInsertionPacket p) {
	}

	@Override
	public void libraryFontRestrictionListDeletionPacket(LibrarianLibraryFontRestrictionListDeletionPacket p) {
	}

	@Override
	public void libraryFontRestrictionListQueryPacket(LibrarianLibraryFontRestrictionListQueryPacket p) {
	}

	@Override
	public void renameLibraryPacket(LibrarianRenameLibraryPacket p) {
	}

	@Override
	public void libraryReadOnlyFlagPacket(LibrarianLibraryReadOnlyFlagPacket p) {
	}

	@Override
	public void libraryReadOnlyFlagQueryPacket(LibrarianLibraryReadOnlyFlagQueryPacket p) {
	}

	@Override
	public void specialEffectsEnabledPacket(LibrarianSpecialEffectsEnabledPacket p) {
	}

	@Override
	public void specialEffectsEnabledQueryPacket(LibrarianSpecialEffectsEnabledQueryPacket p) {
	}

	@Override
	public void auxiliaryLibraryAttachmentPacket(LibrarianAuxiliaryLibraryAttachmentPacket p) {
	}

	@Override
	public void auxiliaryLibraryDetachmentPacket(LibrarianAuxiliaryLibraryDetachmentPacket p) {
	}

	@Override
	public void auxiliaryLibraryListQueryPacket(LibrarianAuxiliaryLibraryListQueryPacket p) {
	}

	@Override
	public void auxiliaryLibraryListPacket(LibrarianAuxiliaryLibraryListPacket p) {
	}

	@Override
	public void libraryListRequestPacket(LibrarianLibraryListRequestPacket p) {
	}

	@Override
	public void libraryListPacket(LibrarianLibraryListPacket p) {
	}

	@Override
	public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) {
	}

	/**
	 * The connection open and close hooks are likewise empty, so a subclass that needs setup or
	 * cleanup around a connection must override them.
	 */
	@Override
	public void librarianConnectionOpened() {
	}

	@Override
	public void librarianConnectionClosed() {
	}

}
