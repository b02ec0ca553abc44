package com.syrerio.netview.launch;

import java.util.ArrayList;

import org.apache.log4j.Category;

class HostnameRequestTracker {

   /* Category for log4j logging */
   static final Category LOG = Category.getInstance(HostnameRequestTracker.class.getName());
   
   private int transactionTally = 0;
   private int numRemoved = 0;
   private ArrayList entries = new ArrayList();
   
   public HostnameRequestTracker() {
   }
   
   /**
    * The private <code>getIndex</code> method is use internally and therefore not synchronized.
    * @param transactionId
    * @return the adjusted index into the arraylist for the desired transactionId that discounts
    * for the entries already removed
    */
   private final int getIndex(int transactionId) {
     if ( LOG.isDebugEnabled() ) {
        LOG.debug("Entering getIndex(\n transactionId: " + transactionId + ")");
     }
     
     if ( LOG.isDebugEnabled() ) {
        LOG.debug("Exiting getIndex with return value: " + (transactionId - numRemoved - 1));
     }
     
     return (transactionId - numRemoved - 1);
   }
   
   /**
    * @param locateTargetInfo
    * @return the transaction id of the newly added entry
    */
   public final synchronized int addEntry(LocateTargetInfo locateTargetInfo) {
      if ( LOG.isDebugEnabled() ) {
         LOG.debug("Entering addEntry(\n locateTargetInfo: " + locateTargetInfo + ")");
      }
      
      entries.add(locateTargetInfo);

      transactionTally++;
      
      if ( LOG.isDebugEnabled() ) {
         LOG.debug("Exiting addEntry with return value: " + transactionTally);
      }
      
      return transactionTally;
   } /*--- addEntry ---*/
   
   /**
    * Remove the entry for the given transaction id
    * @param transactionId A unique transaction id that can be used for both the entry and the index into the arraylist.
    */
   public final synchronized void removeEntry(int transactionId) {
      if ( LOG.isDebugEnabled() ) {
         LOG.debug("Entering removeEntry(\n transactionId: " + transactionId + ")");
      }
      
      entries.remove(getIndex(transactionId));
      numRemoved++;
   } /*--- removeEntry ---*/
   
   /**
    * Returns the entry for the given trasnaction id 
    * @param transactionId
    * @return the entry for the given trasnaction id 
    */
   public final synchronized LocateTargetInfo getEntry(int transactionId) {
      if ( LOG.isDebugEnabled() ) {
         LOG.debug("Entering getEntry(\n transactionId: " + transactionId + ")");
      }
      
      LocateTargetInfo locateTargetInfo = null;
      int index = getIndex(transactionId);
      if (index < entries.size())
      {
         locateTargetInfo = (LocateTargetInfo)entries.get(index);
      }
      
      if ( LOG.isDebugEnabled() ) {
         LOG.debug("Exiting getEntry with return value: " + locateTargetInfo);
      }
      
      return locateTargetInfo;
   } /*--- getEntry		---*/
   
} /*--- HostnameRequestTracker ---*/
