/*
 * Stores a four-field link record (anchor, linkTo, freq, linkFrom) and, for each of six sort
 * orders, streams such records to and from tupleflow array streams in a compact shredded form. A
 * writer groups consecutive records that share leading sort-key values. It writes each key value
 * once, followed by the number of records in its run, and then only the remaining fields of each
 * record. A reader decodes this stream in batches into a buffer that keeps each key as a list of
 * run values with start positions, and the per-record fields as arrays. Readers can push
 * everything to a processor, return one record per read() call, or be merged by a combiner that
 * keeps them in a priority queue ordered by their current record. Every consumer is wrapped in a
 * duplicate eliminator that drops repeated key announcements, which batch boundaries, writer
 * flushes and merges produce.
 */
package ciir.umass.edu.tupleflow.link;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

import org.evtemex.tupleflow.ArrayInput;
import org.evtemex.tupleflow.ArrayOutput;
import org.evtemex.tupleflow.IncompatibleProcessorException;
import org.evtemex.tupleflow.Order;
import org.evtemex.tupleflow.OrderedWriter;
import org.evtemex.tupleflow.ReaderSource;
import org.evtemex.tupleflow.Step;
import org.evtemex.tupleflow.Type;
import org.evtemex.tupleflow.TypeReader;
import org.evtemex.tupleflow.Utility;

/**
 * Mutable link record with public fields and no accessors. The same class also acts as the
 * tupleflow Type, and getOrder hands out the nested Order classes, each bundling its own
 * comparators, shredded reader, writer, buffer and merger for one sort order.
 */
public class AnchorText implements Type<AnchorText> {
  
  /**
   * The four fields are read and assigned directly by every nested class. Nothing here checks for
   * null, and the clone methods copy string references rather than string contents.
   */
  public String anchor;
  public String linkTo;
  /**
   * Stored as a long. AnchorDescFreqOrder sorts on it in descending order; the other five orders
   * carry it as a per-record value, and in LinkToLinkFromAnchorOrder it is the only per-record
   * value.
   */
  public long freq;
  public String linkFrom;

  /**
   * Leaves the strings null and freq 0. The clone methods, TupleUnshredder and the readers start
   * from this and then assign every field themselves.
   */
  public AnchorText() {
  }
  
  public AnchorText(String anchor, String linkTo, long freq, String linkFrom) {
    this.anchor = anchor;
    this.linkTo = linkTo;
    this.freq = freq;
    this.linkFrom = linkFrom;
  }
  
  /**
   * Sums Utility.sizeof over the four fields and adds a fixed 32. A new field has to be added to
   * this sum before the estimate counts it.
   */
  public int sizeof() {
    return Utility.sizeof(anchor) +
           Utility.sizeof(linkTo) +
           Utility.sizeof(freq) +
           Utility.sizeof(linkFrom) + 32;
  }

  /**
   * Formats the fields comma-separated in declaration order, with freq in decimal. Commas inside a
   * string value are written as they are, without escaping.
   */
  public String toString() {
    return String.format("%s,%s,%d,%s",
                     anchor, linkTo, freq, linkFrom);
  }
  
  /**
   * Marker Step type with no methods of its own.
   */
  public interface Source extends Step {
  }
  
  /**
   * Whole-record consumer. TupleShredder implements it, and every setProcessor below accepts it by
   * wrapping it first in a TupleUnshredder and then in a DuplicateEliminator.
   */
  public interface Processor extends Step, org.evtemex.tupleflow.Processor<AnchorText> {
    public void process(AnchorText object) throws IOException;
    public void close() throws IOException;
  }
  
  /**
   * Picks an Order by exact comparison of the spec array, so element order, sign and count all
   * matter. For example +anchor followed by -freq gives AnchorDescFreqOrder, while +freq alone,
   * -anchor alone, or +anchor +linkTo +linkFrom match nothing.
   */
  public Order<AnchorText> getOrder(String... spec) {
    if (Arrays.equals(spec, new String[] { "+anchor" })) {
      return new AnchorOrder();
    }
  
    if (Arrays.equals(spec, new String[] { "+anchor", "-freq" })) {
      return new AnchorDescFreqOrder();
    }
  
    if (Arrays.equals(spec, new String[] { "+anchor", "+linkTo" })) {
      return new AnchorLinkToOrder();
    }
  
    if (Arrays.equals(spec, new String[] { "+linkTo" })) {
      return new LinkToOrder();
    }
  
    if (Arrays.equals(spec, new String[] { "+linkTo", "+anchor" })) {
      return new LinkToAnchorOrder();
    }
  
    if (Arrays.equals(spec, new String[] { "+linkTo", "+linkFrom", "+anchor" })) {
      return new LinkToLinkFromAnchorOrder();
    }
  
    // Any spec not listed above ends here. Callers get null rather than an exception and must
    // check for it.
    return null;
  }
  
  /**
   * Sorts by anchor ascending, then by freq descending; linkTo and linkFrom are never compared. In
   * the shredded form, anchor runs contain freq runs, and each record carries only linkTo and
   * linkFrom.
   */
  public static class AnchorDescFreqOrder implements Order<AnchorText> {
    /**
     * Adds the library hashes of the two sort keys, so records that lessThan treats as equal hash
     * alike. Integer overflow in the sum simply wraps, as int arithmetic does in Java.
     */
    public int hash(AnchorText object) {
      int h = 0;
      h += Utility.hash(object.anchor);
      h += Utility.hash(object.freq);
      return h;
    }
    
    /**
     * Exact reverse of lessThan: anchors sort descending and, within one anchor, freq sorts
     * ascending.
     */
    public Comparator<AnchorText> greaterThan() {
      return new Comparator<AnchorText>() {
        public int compare(AnchorText one, AnchorText two) {
          int result = 0;
          result = Utility.compare(one.anchor, two.anchor);
          if(result != 0) { return -result; }
          // The freq comparison is negated here as in lessThan, and the negation on return then
          // flips it back. The net effect within equal anchors is ascending freq, for example 4
          // before 9.
          result = -Utility.compare(one.freq, two.freq);
          if(result != 0) { return -result; }
          return -result;
        }
      };
    }

    /**
     * Defines this order. Anchors compare ascending; for equal anchors the freq comparison is
     * negated, so freq 9 comes before freq 4.
     */
    public Comparator<AnchorText> lessThan() {
      return new Comparator<AnchorText>() {
        public int compare(AnchorText one, AnchorText two) {
          int result = 0;
          result = Utility.compare(one.anchor, two.anchor);
          if(result != 0) { return result; }
          result = -Utility.compare(one.freq, two.freq);
          if(result != 0) { return result; }
          return result;
        }
      };
    }

    /**
     * Uses the default ShreddedBuffer batch of 10000 records. The overload below lets the caller
     * choose the batch size, which also sizes the per-record arrays.
     */
    public TypeReader<AnchorText> orderedReader(ArrayInput input) {
      return new ShreddedReader(input);
    }
    
    public TypeReader<AnchorText> orderedReader(ArrayInput input, int bufferSize) {
      return new ShreddedReader(input, bufferSize);
    }

    /**
     * OrderedWriterClass spots key changes between consecutive records and feeds a ShreddedWriter,
     * which buffers records and writes the run-length layout to output.
     */
    public OrderedWriter<AnchorText> orderedWriter(ArrayOutput output) {
      ShreddedWriter shreddedWriter = new ShreddedWriter(output);
      OrderedWriterClass tupleWriter = new OrderedWriterClass(shreddedWriter);
      return tupleWriter;
    }
    
    /**
     * Casts every input to this order's ShreddedReader, so a reader of any other class fails with
     * ClassCastException. The merge only interleaves, so it relies on each input already being
     * sorted in this order.
     */
    public ReaderSource<AnchorText> orderedCombiner(Collection<TypeReader<AnchorText>> inputs, boolean closeOnExit) {
      ArrayList<ShreddedReader> shreddedReaders = new ArrayList();
      TypeReader<AnchorText> input;
      for(Iterator i = inputs.iterator(); i.hasNext(); ) {
        input = (TypeReader<AnchorText>) i.next();
        shreddedReaders.add( (ShreddedReader) input);
      }
      return new ShreddedCombiner(shreddedReaders, closeOnExit);
    }
    
    /**
     * Copies the fields one by one, sharing the string references. A null argument yields a new
     * record with null strings and freq 0 rather than null.
     */
    public AnchorText clone(AnchorText object) {
      AnchorText result = new AnchorText();
      if (object == null) return result;
      result.anchor = object.anchor;
      result.linkTo = object.linkTo;
      result.freq = object.freq;
      result.linkFrom = object.linkFrom;
      return result;
    }

    public Class<AnchorText> getOrderedClass() {
      return AnchorText.class;
    }

    /**
     * Matches the array that getOrder accepts for this class, so the spec returned here leads back
     * to this Order.
     */
    public String[] getOrderSpec() {
      return new String[] { "+anchor", "-freq" };
    }
    
    public static String getSpecString() {
      return "+anchor -freq";
    }

    public static interface ShreddedSource extends Step {
    }
    
    /**
     * Callback form of this order's stream. processAnchor opens an anchor run, processFreq opens a
     * freq run inside it, and processTuple delivers one record's linkTo and linkFrom under the
     * most recently opened pair. An anchor must be announced before the first freq, and a freq
     * before the first tuple.
     */
    public static interface ShreddedProcessor extends Step {
      public void processAnchor(String anchor) throws IOException;
      public void processFreq(long freq) throws IOException;
      public void processTuple(String linkTo, String linkFrom) throws IOException;
      public void close() throws IOException;
    }

    
    /**
     * Turns whole records that arrive in this order into shredded callbacks. It announces only key
     * values that differ from those of the previous record.
     */
    public static class TupleShredder implements Processor {
      AnchorText last = null;
      public ShreddedProcessor processor;
    
      public TupleShredder(ShreddedProcessor processor) {
        this.processor = processor;
      }
    
      public AnchorText clone(AnchorText object) {
        AnchorText result = new AnchorText();
        if (object == null) return result;
        result.anchor = object.anchor;
        result.linkTo = object.linkTo;
        result.freq = object.freq;
        result.linkFrom = object.linkFrom;
        return result;
      }

      /**
       * A changed anchor sets wrote, which forces freq out even when its value is unchanged. For
       * example, (a,5) followed by (b,5) gives processAnchor(b) and then processFreq(5), so a freq
       * run opens under the new anchor. In the anchor test wrote is still false, so only the first
       * record or a real change triggers it.
       */
      public void process(AnchorText object) throws IOException {
        boolean wrote = false;
        if (last == null || Utility.compare(last.anchor, object.anchor) != 0 || wrote) { processor.processAnchor(object.anchor); wrote=true; }
        if (last == null || Utility.compare(last.freq, object.freq) != 0 || wrote) { processor.processFreq(object.freq); wrote=true; }
        processor.processTuple(object.linkTo, object.linkFrom);
        // Keeps the caller's object, not a copy, so each call needs a distinct object. Reusing and
        // mutating one object would make it compare equal to itself, and no key change would be
        // announced.
        last = object;
      }
      
      public Class<AnchorText> getInputClass() {
        return AnchorText.class;
      }
      
      public void close() throws IOException {
        processor.close();
      }
    }
    
    /**
     * Rebuilds whole records from shredded callbacks. Key callbacks only update the pending
     * record, and each processTuple completes it and forwards a copy.
     */
    public static class TupleUnshredder implements ShreddedProcessor {
      AnchorText last = new AnchorText();
      public org.evtemex.tupleflow.Processor<AnchorText> processor;

      public TupleUnshredder(Processor processor) {
        this.processor = processor;
      }

      public TupleUnshredder(org.evtemex.tupleflow.Processor<AnchorText> processor) {
        this.processor = processor;
      }

      public AnchorText clone(AnchorText object) {
        AnchorText result = new AnchorText();
        if (object == null) return result;
        result.anchor = object.anchor;
        result.linkTo = object.linkTo;
        result.freq = object.freq;
        result.linkFrom = object.linkFrom;
        return result;
      }

      public void processAnchor(String anchor) throws IOException {
        last.anchor = anchor;
      }

      public void processFreq(long freq) throws IOException {
        last.freq = freq;
      }

      /**
       * Forwards a clone because last is reused. The next callbacks overwrite its fields in place,
       * which would otherwise change a record the consumer may still hold.
       */
      public void processTuple(String linkTo, String linkFrom) throws IOException {
        last.linkTo = linkTo;
        last.linkFrom = linkFrom;
        processor.process(clone(last));
      }

      public void close() throws IOException {
        processor.close();
      }
    }

    /**
     * Drops key announcements that repeat the value already passed on. A run split by a reader
     * batch, a writer flush or a merge therefore reaches the consumer as one run. Tuples and close
     * are always forwarded.
     */
    public static class DuplicateEliminator implements ShreddedProcessor {
      public ShreddedProcessor processor;
      AnchorText last = new AnchorText();
      /**
       * While a flag is true, the next value at that level is forwarded whatever it is. Both flags
       * start true, so the first anchor and freq pass even though last holds null and 0.
       */
      boolean anchorProcess = true;
      boolean freqProcess = true;

      public DuplicateEliminator() {
      }

      public DuplicateEliminator(ShreddedProcessor processor) {
        this.processor = processor;
      }

      public void setShreddedProcessor(ShreddedProcessor processor) {
        this.processor = processor;
      }

      /**
       * A forwarded anchor re-arms the freq flag. With anchor a and freq 5, followed by anchor b
       * and freq 5, the second freq 5 is still forwarded because it opens a run under b.
       */
      public void processAnchor(String anchor) throws IOException {
        if (anchorProcess || Utility.compare(anchor, last.anchor) != 0) {
          last.anchor = anchor;
          processor.processAnchor(anchor);
          resetFreq();
          anchorProcess = false;
        }
      }

      public void processFreq(long freq) throws IOException {
        // Under an unchanged anchor, an equal freq is dropped. A freq run that the reader
        // re-announces at the start of a new batch is therefore seen only once downstream.
        if (freqProcess || Utility.compare(freq, last.freq) != 0) {
          last.freq = freq;
          processor.processFreq(freq);
          freqProcess = false;
        }
      }

      /**
       * Forces the next anchor and the next freq through even if they equal the last ones.
       * processAnchor itself re-arms only freq.
       */
      public void resetAnchor() {
        anchorProcess = true;
        resetFreq();
      }

      public void resetFreq() {
        freqProcess = true;
      }

      public void processTuple(String linkTo, String linkFrom) throws IOException {
        processor.processTuple(linkTo, linkFrom);
      }

      public void close() throws IOException {
        processor.close();
      }
    }
    
    /**
     * Decodes this order's run-length stream from an ArrayInput, one batch at a time, into a
     * ShreddedBuffer. It can push everything to a processor through run(), return one record per
     * read(), or serve as a merge input ordered by its current buffer position.
     */
    public static class ShreddedReader implements Step, Comparable<ShreddedReader>, TypeReader<AnchorText>, ShreddedSource {
      public ShreddedProcessor processor;
      ShreddedBuffer buffer;
      AnchorText last = new AnchorText();
      /**
       * These hold the absolute record numbers at which the open anchor and freq runs end.
       * Starting at -1 makes the first record read both headers. tupleCount counts the records
       * decoded so far across all batches.
       */
      long updateAnchorCount = -1;
      long updateFreqCount = -1;
      long tupleCount = 0;
      /**
       * Absolute number of the first record in the current batch. It is set whenever a batch after
       * the first one starts.
       */
      long bufferStartCount = 0;
      ArrayInput input;

      public ShreddedReader(ArrayInput input) {
        this.input = input;
        this.buffer = new ShreddedBuffer();
      }
      
      public ShreddedReader(ArrayInput input, int bufferSize) {
        this.input = input;
        this.buffer = new ShreddedBuffer(bufferSize);
      }
      
      /**
       * Orders readers by the record at each buffer's read position: anchor ascending, then freq
       * descending. An exhausted buffer sorts before any live one; the combiner's read() relies on
       * this to poll such a reader next and drop it.
       */
      final public int compareTo(ShreddedReader other) {
        ShreddedBuffer otherBuffer = other.getBuffer();

        if (buffer.isAtEnd() && otherBuffer.isAtEnd()) {
          return 0;
        } else if (buffer.isAtEnd()) {
          return -1;
        } else if (otherBuffer.isAtEnd()) {
          return 1;
        }

        int result = 0;
        result = Utility.compare(buffer.getAnchor(), otherBuffer.getAnchor());
        if(result != 0) { return result; }
        // Negated so that the reader holding the larger freq sorts first, matching lessThan.
        result = -Utility.compare(buffer.getFreq(), otherBuffer.getFreq());
        if(result != 0) { return result; }
        return result;
      }
              
      final public ShreddedBuffer getBuffer() {
        return buffer;
      }
      
      /**
       * Returns the next record, or null once the input is exhausted. A new batch is decoded only
       * after the current one has been read completely.
       */
      final public AnchorText read() throws IOException {
        AnchorText result;
        
        if (buffer.isAtEnd()) {
          fill();
          if (buffer.isAtEnd()) {
            return null;
          }
        }
        
        assert(!buffer.isAtEnd());
        result = new AnchorText();
        result.anchor = buffer.getAnchor();
        result.freq = buffer.getFreq();
        result.linkTo = buffer.getLinkTo();
        result.linkFrom = buffer.getLinkFrom();
          
        // The record index advances first, and then each key index moves onto the run that
        // contains the new read position. For example, with freqTupleIdx [0,2] and 3 records,
        // reading record 1 leaves readTupleIndex at 2 and moves freqReadIdx to 1.
        buffer.incrementTuple();
        buffer.autoIncrementAnchor();
        buffer.autoIncrementFreq();
        
        return result;
      }
      
      /**
       * Replaces the buffer contents with up to batchSize more records. A key header appears only
       * once per run in the stream, so a run that continues past the batch boundary would
       * otherwise have no value in the new batch; its last value is put back first.
       */
      final public void fill() throws IOException {
        try {
          buffer.reset();

          // Skipped for the first batch, where no run is open yet; both counts are still -1 at
          // that point.
          if (tupleCount != 0) {
            // Positive only if the open anchor run still has records left. The start entry stored
            // here holds that remaining count, but getAnchorEndIndex reads only entries after the
            // current one, so the run behaves as if it starts at position 0. Example: a run ending
            // at record 10003 with 10000 records decoded leaves 3, and the next anchor header is
            // read 3 records into this batch.
            if (updateAnchorCount - tupleCount > 0) {
              buffer.anchors.add(last.anchor);
              buffer.anchorTupleIdx.add((int) (updateAnchorCount - tupleCount));
            }
            // Same carry-over for the open freq run, which can continue even when the anchor run
            // does not end at this boundary.
            if (updateFreqCount - tupleCount > 0) {
              buffer.freqs.add(last.freq);
              buffer.freqTupleIdx.add((int) (updateFreqCount - tupleCount));
            }
            bufferStartCount = tupleCount;
          }
          
          // Each pass reads any headers that are due and then one record. The headers must be read
          // first, because the stream places a run's header before the first record of that run.
          while (true) {
            if (buffer.isFull()) break;
            
            updateFreq();
            // Java evaluates the arguments left to right, so linkTo is read before linkFrom,
            // matching ShreddedWriter.flushTuples.
            buffer.processTuple(input.readString(), input.readString());
            tupleCount += 1;
          } 
        } catch (EOFException e) {
          // continue with whatever is in the buffer
        }
      }
      
      /**
       * Reads a new anchor header (the string, then the run length as an int) only once the open
       * run is used up. The run's end becomes tupleCount plus that length, and its start is
       * recorded in the buffer.
       */
      final public void updateAnchor() throws IOException {
        if (updateAnchorCount > tupleCount) return;
         
        last.anchor = input.readString();  
        updateAnchorCount = tupleCount + input.readInt();  
        buffer.processAnchor(last.anchor);
      }

      /**
       * Freq runs nest inside anchor runs, so an anchor run can only end where a freq run ends;
       * anchor is checked only when freq needs a new header. Trace for the stream a,3; 5,2; 3,1:
       * record 0 reads a (ending at 3) and 5 (ending at 2), record 1 reads no header, and record 2
       * reads freq 3 (ending at 3) while keeping a.
       */
      final public void updateFreq() throws IOException {
        if (updateFreqCount > tupleCount) return;
         
        updateAnchor();  
        last.freq = input.readLong();  
        updateFreqCount = tupleCount + input.readInt();  
        buffer.processFreq(last.freq);
      }

      /**
       * Pushes every record to the processor, batch by batch, with no merge bound, and closes the
       * processor when a fill yields nothing. Each batch re-announces its carried-over keys, and
       * the DuplicateEliminator from setProcessor drops those repeats.
       */
      public void run() throws IOException {
        while (true) {
          fill();
          if (buffer.isAtEnd()) {
            processor.close();
            return;
          } else {
            buffer.copyUntil(null, processor);
          } 
        }
      }

      /**
       * Accepts a shredded consumer directly, or a whole-record consumer through a
       * TupleUnshredder, and wraps either one in a fresh DuplicateEliminator. Any other Step
       * raises IncompatibleProcessorException naming both classes. It must be called before run(),
       * which uses the field without a null check.
       */
      public void setProcessor(Step processor) throws IncompatibleProcessorException {
        if (processor instanceof ShreddedProcessor) {
          this.processor = new DuplicateEliminator( (ShreddedProcessor) processor );
        } else if (processor instanceof Processor) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (Processor) processor) );
        } else if (processor instanceof org.evtemex.tupleflow.Processor ) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (org.evtemex.tupleflow.Processor<AnchorText>) processor) );
        } else {
          throw new IncompatibleProcessorException(processor.getClass().getName() + " is not supported by " + getClass().getName());
        }
      }

      public Class<AnchorText> getOutputClass() {
        return AnchorText.class;
      }
    }
    
    /**
     * Merges several readers, each sorted in this order, into one sorted stream. The result is
     * either pushed to a processor by run() or pulled one record at a time by read(); both use the
     * same queue.
     */
    public static class ShreddedCombiner implements ReaderSource<AnchorText>, ShreddedSource {
      public ShreddedProcessor processor;
      Collection<ShreddedReader> readers;
      boolean closeOnExit = false;
      /**
       * Lets read() load every reader on its first call. run() calls initialize unconditionally.
       */
      boolean uninitialized = true;
      /**
       * Min-heap ordered by ShreddedReader.compareTo. A reader's position must not change while it
       * sits in the queue, so both loops poll a reader before taking records from it and re-add it
       * afterwards, which re-sorts it.
       */
      PriorityQueue<ShreddedReader> queue = new PriorityQueue();

      public ShreddedCombiner(Collection<ShreddedReader> readers, boolean closeOnExit) {
        this.readers = readers;
        this.closeOnExit = closeOnExit;
      }

      public void setProcessor(Step processor) throws IncompatibleProcessorException {
        if (processor instanceof ShreddedProcessor) {
          this.processor = new DuplicateEliminator( (ShreddedProcessor) processor );
        } else if (processor instanceof Processor) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (Processor) processor) );
        } else if (processor instanceof org.evtemex.tupleflow.Processor ) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (org.evtemex.tupleflow.Processor<AnchorText>) processor) );
        } else {
          throw new IncompatibleProcessorException(processor.getClass().getName() + " is not supported by " + getClass().getName());
        }
      }

      public Class<AnchorText> getOutputClass() {
        return AnchorText.class;
      }

      /**
       * Loads the first batch of every reader and queues only readers that produced records, so
       * empty inputs never enter the merge.
       */
      public void initialize() throws IOException {
        Iterator<ShreddedReader> i = readers.iterator();
        while (i.hasNext()) {
          ShreddedReader reader = i.next();
          reader.fill();
          if (!reader.getBuffer().isAtEnd()) {
            queue.add(reader);
          }
        }
        uninitialized = false;
      }

      /**
       * Repeatedly takes the reader whose current record sorts first and copies from it until its
       * next key would sort after the runner-up's current record; then it refills and re-queues
       * that reader. Example: A holds anchors a and c, B holds b. A emits a and stops at c, then B
       * emits b, then A, now alone, emits c.
       */
      public void run() throws IOException {
        initialize();

        while (queue.size() > 0) {
          ShreddedReader top = queue.poll();
          ShreddedReader nextTop = null;
          ShreddedBuffer topBuffer;
          assert(!top.getBuffer().isAtEnd());

          if (queue.size() > 0) {
            topBuffer = queue.peek().getBuffer();
            assert(!topBuffer.isAtEnd());
          } else {
            topBuffer = null;
          }

          // With a null bound, because no other reader is left, the whole rest of the batch is
          // copied.
          top.getBuffer().copyUntil(topBuffer, processor);
          // Refills only when the batch is used up. A partly copied batch stays as it is and is
          // compared again when re-queued.
          if (top.getBuffer().isAtEnd()) {
            top.fill();
          }

          if (!top.getBuffer().isAtEnd()) {
            queue.add(top);
          }
        }
        
        // Only then is the downstream closed; otherwise closing it stays with the caller.
        if (closeOnExit) {
          processor.close();
        }
      }

      /**
       * Pull mode: returns the smallest current record across all readers, or null when every
       * reader is drained. A reader whose refill came back empty is still re-offered; compareTo
       * puts it first, so the next call polls it, gets null from its read() and drops it.
       */
      public AnchorText read() throws IOException {
        if (uninitialized) {
          initialize();
        }

        AnchorText result = null;
        
        while (queue.size() > 0) {
          ShreddedReader top = queue.poll();
          result = top.read();
          
          if (result == null) {
            continue;

          } else {
            // Without this refill, a reader that still has input but an empty batch would compare
            // as exhausted, sort first, and hand out its next record ahead of smaller records held
            // by other readers.
            if (top.getBuffer().isAtEnd()) {
              top.fill();
            }
            queue.offer(top);
            break;
          }
        }
        
        return result;
      }
    }
    
    /**
     * Buffers shredded callbacks and writes them as nested runs, either whenever batchSize records
     * are held or on close: the anchor string and record count, then for each freq run the freq
     * long and count, then linkTo and linkFrom for each record. Example: (a,5,x1,y1), (a,5,x2,y2),
     * (a,3,x3,y3) become a,3; 5,2; x1,y1; x2,y2; 3,1; x3,y3.
     */
    public static class ShreddedWriter implements ShreddedProcessor {
      ArrayOutput output;
      ShreddedBuffer buffer = new ShreddedBuffer();
      /**
       * Latest announced key values. They survive flush() so that a run continuing past a flush
       * can be re-announced in the next batch.
       */
      String lastAnchor;
      long lastFreq;
      /**
       * Set by flush(); the next processTuple clears it after re-adding any key that has not been
       * announced since the flush.
       */
      boolean lastFlush = false;

      public ShreddedWriter(ArrayOutput output) {
        this.output = output;
      }

      /**
       * Writes whatever is still buffered. An empty buffer writes nothing, so closing right after
       * a full-batch flush adds no bytes. The output stream is not closed here.
       */
      public void close() throws IOException {
        flush();
      }

      public void processAnchor(String anchor) {
        lastAnchor = anchor;
        buffer.processAnchor(anchor);
      }

      public void processFreq(long freq) {
        lastFreq = freq;
        buffer.processFreq(freq);
      }

      final public void processTuple(String linkTo, String linkFrom) throws IOException {
        // After a flush the buffer holds no key entries, and ShreddedBuffer.processTuple asserts
        // that one of each exists. The open run's value is re-added so the next batch writes its
        // own header. The reader then sees two runs with the same value, which DuplicateEliminator
        // merges again.
        if (lastFlush) {
          if (buffer.anchors.size() == 0) {
            buffer.processAnchor(lastAnchor);
          }
          if (buffer.freqs.size() == 0) {
            buffer.processFreq(lastFreq);
          }
          lastFlush = false;
        }
        buffer.processTuple(linkTo, linkFrom);
        // Flushing from inside processTuple caps memory at batchSize records; the boundary can
        // fall inside any run.
        if (buffer.isFull()) {
          flush();
        }
      }

      /**
       * Writes the per-record fields up to endIndex in the order the reader reads them back:
       * linkTo, then linkFrom.
       */
      final public void flushTuples(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          output.writeString(buffer.getLinkTo());
          output.writeString(buffer.getLinkFrom());

          buffer.incrementTuple();
        }
      }

      /**
       * For each anchor run from the read position, writes its value and its length, the run end
       * minus the current position, followed by the freq runs inside it. Example: anchorTupleIdx
       * [0,3] with 5 records writes anchor 0 with length 3 and its freq runs, then anchor 1 with
       * length 2.
       */
      final public void flushAnchor(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          int blockEnd = buffer.getAnchorEndIndex();
          int length = blockEnd - buffer.getReadIndex();

          output.writeString(buffer.getAnchor());

          output.writeInt(length);
          // The anchor index advances before the nested write, and the nested write must leave the
          // read position exactly at blockEnd, as the assert checks.
          buffer.incrementAnchor();
          
          flushFreq(blockEnd);
          assert(blockEnd == buffer.getReadIndex());
        }
      }

      /**
       * Same pattern one level down. Each freq header covers records up to the next freq start or
       * the end of the enclosing anchor run, whichever the buffer reports, and is followed by
       * those records' fields.
       */
      final public void flushFreq(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          int blockEnd = buffer.getFreqEndIndex();
          int length = blockEnd - buffer.getReadIndex();

          output.writeLong(buffer.getFreq());

          output.writeInt(length);
          buffer.incrementFreq();
          
          flushTuples(blockEnd);
          assert(blockEnd == buffer.getReadIndex());
        }
      }

      /**
       * Writes every buffered record and then clears both the contents and the read positions, so
       * the next record lands at index 0 of a fresh batch.
       */
      public void flush() throws IOException {
        flushAnchor(buffer.getWriteIndex());
        buffer.reset();
        lastFlush = true;
      }

    }

    /**
     * One batch in column form. Key columns keep one value per run plus the batch index where that
     * run starts; per-record columns keep one entry per record. A separate read index walks each
     * key list in step with readTupleIndex.
     */
    public static class ShreddedBuffer {
      /**
       * anchors[i] is the value of anchor run i and anchorTupleIdx[i] the index of its first
       * record. A run ends where the next one starts, or at writeTupleIndex if it is the last run.
       */
      ArrayList<String> anchors = new ArrayList();
      ArrayList<Long> freqs = new ArrayList();
      
      ArrayList<Integer> anchorTupleIdx = new ArrayList();
      ArrayList<Integer> freqTupleIdx = new ArrayList();
      
      int anchorReadIdx = 0;
      int freqReadIdx = 0;

      /**
       * Fixed arrays sized to batchSize. Writing more than batchSize records without a reset
       * throws ArrayIndexOutOfBoundsException, which is why writers and readers stop at isFull().
       */
      String linkTos[];

      String linkFroms[];

      int writeTupleIndex = 0;
      int readTupleIndex = 0;
      int batchSize;
              
      public ShreddedBuffer(int batchSize) {
        this.batchSize = batchSize;
        this.linkTos = new String[batchSize];
        this.linkFroms = new String[batchSize];
      }

      public ShreddedBuffer() {
        this(10000);
      }

      /**
       * Records the current writeTupleIndex as the run start, so it has to be called before the
       * first record of the run it opens.
       */
      public void processAnchor(String anchor) {
        anchors.add(anchor);
        anchorTupleIdx.add(writeTupleIndex);
      }
      
      public void processFreq(long freq) {
        freqs.add(freq);
        freqTupleIdx.add(writeTupleIndex);
      }

      /**
       * Appends one record at writeTupleIndex. The asserts, when enabled, require that an anchor
       * and a freq have been announced in this batch.
       */
      public void processTuple(String linkTo, String linkFrom) {
        assert(anchors.size() > 0);
        assert(freqs.size() > 0);
        linkTos[writeTupleIndex] = linkTo;
        linkFroms[writeTupleIndex] = linkFrom;
        writeTupleIndex += 1;
      }
      
      /**
       * Drops the contents but keeps the arrays, which are overwritten on the next batch.
       */
      public void resetData() {
        anchors.clear();
        freqs.clear();
        anchorTupleIdx.clear();
        freqTupleIdx.clear();
        writeTupleIndex = 0;
      }
      
      public void resetRead() {
        readTupleIndex = 0;
        anchorReadIdx = 0;
        freqReadIdx = 0;
      }
      
      /**
       * Clears the data and rewinds all read indexes; writers and readers call this between
       * batches.
       */
      public void reset() {
        resetData();
        resetRead();
      }

      public boolean isFull() {
        return (writeTupleIndex >= batchSize);
      }
      
      public boolean isEmpty() {
        return (writeTupleIndex == 0);
      }
      
      /**
       * True once every written record has been read, including when the batch is empty.
       */
      public boolean isAtEnd() {
        return (readTupleIndex >= writeTupleIndex);
      }
      
      /**
       * Manual step used by the copy and flush loops after a whole run has been handled; read()
       * uses autoIncrementAnchor instead.
       */
      public void incrementAnchor() {
        anchorReadIdx += 1;
      }

      /**
       * Moves past every run that ends at or before the read position, but stops once the batch is
       * fully read, so the index stays on the last run. Example: anchorTupleIdx [0,3] with 5
       * records and the read position at 3: the index goes from 0 to 1 and stops, since run 1 ends
       * at 5.
       */
      public void autoIncrementAnchor() {
        while (readTupleIndex >= getAnchorEndIndex() && readTupleIndex < writeTupleIndex) {
          anchorReadIdx += 1;
        }
      }
      
      public void incrementFreq() {
        freqReadIdx += 1;
      }

      public void autoIncrementFreq() {
        while (readTupleIndex >= getFreqEndIndex() && readTupleIndex < writeTupleIndex) {
          freqReadIdx += 1;
        }
      }
      
      public void incrementTuple() {
        readTupleIndex += 1;
      }
      
      /**
       * Start of the following run, or writeTupleIndex when the current run is the last one in the
       * batch. Only entries after the current one are ever read.
       */
      public int getAnchorEndIndex() {
        if (anchorReadIdx + 1 >= anchorTupleIdx.size()) {
          return writeTupleIndex;
        } else {
          return anchorTupleIdx.get(anchorReadIdx + 1);
        }
      }
      
      public int getFreqEndIndex() {
        if (freqReadIdx + 1 >= freqTupleIdx.size()) {
          return writeTupleIndex;
        } else {
          return freqTupleIdx.get(freqReadIdx + 1);
        }
      }
      
      public int getReadIndex() {
        return readTupleIndex;
      }
      
      public int getWriteIndex() {
        return writeTupleIndex;
      }
      
      /**
       * Value of the run at anchorReadIdx. It belongs to the record at readTupleIndex only if the
       * index has been advanced in step with reading.
       */
      public String getAnchor() {
        assert(readTupleIndex < writeTupleIndex);
        assert(anchorReadIdx < anchors.size());
        return anchors.get(anchorReadIdx);
      }
      
      public long getFreq() {
        assert(readTupleIndex < writeTupleIndex);
        assert(freqReadIdx < freqs.size());
        return freqs.get(freqReadIdx);
      }

      public String getLinkTo() {
        assert(readTupleIndex < writeTupleIndex);
        return linkTos[readTupleIndex];
      }

      public String getLinkFrom() {
        assert(readTupleIndex < writeTupleIndex);
        return linkFroms[readTupleIndex];
      }

      /**
       * Forwards records up to endIndex with no key callbacks; the callers announce the keys
       * first.
       */
      public void copyTuples(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processTuple(getLinkTo(), getLinkFrom());
          incrementTuple();
        }
      }

      /**
       * Copies all records up to endIndex, announcing each anchor run and, through
       * copyUntilIndexFreq, each freq run inside it. endIndex has to fall on an anchor run
       * boundary, as the assert checks.
       */
      public void copyUntilIndexAnchor(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processAnchor( getAnchor() );
          assert(getAnchorEndIndex() <= endIndex);
          copyUntilIndexFreq(getAnchorEndIndex(), processor);
          incrementAnchor();
        }
      }

      public void copyUntilIndexFreq(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processFreq( getFreq() );
          assert(getFreqEndIndex() <= endIndex);
          copyTuples(getFreqEndIndex(), processor);
          incrementFreq();
        }
      }

      /**
       * Merge step: copies from this buffer while its records do not sort after the current record
       * of the bound buffer. Anchors are compared first, and on a tie the comparison goes down to
       * freq. A null bound copies everything; a greater anchor returns at once and leaves the rest
       * for a later turn.
       */
      public void copyUntilAnchor(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        while (!isAtEnd()) {
          if (buffer != null) {
            assert(!buffer.isAtEnd());
            int compare = (Utility.compare(getAnchor(), buffer.getAnchor()));
            if (compare > 0) {
              return;
            } else {
              // The anchor is announced before it is known whether any freq run under it will be
              // copied on a tie. This does no harm downstream, because the next reader's identical
              // anchor is dropped by DuplicateEliminator.
              processor.processAnchor(getAnchor());
            }

            // compare < 0: the whole anchor run sorts before the bound, so it is copied without
            // further checks.
            if (compare < 0) {
              copyUntilIndexFreq(getAnchorEndIndex(), processor);
            } else if (compare == 0) {
              copyUntilFreq(buffer, processor);
              autoIncrementAnchor();
              return;
            } 
          } else {
            processor.processAnchor(getAnchor());
            copyUntilIndexFreq( getAnchorEndIndex(), processor);
          }

          incrementAnchor();
        }
      }

      /**
       * Copies freq runs of the current anchor while they do not sort after the bound's freq under
       * the descending rule. Our 7 against the bound's 5 gives compare -1 and is copied; 3 against
       * 5 gives 1 and stops. An equal freq is copied too, so ties go to the reader currently on
       * top.
       */
      public void copyUntilFreq(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        while (!isAtEnd()) {
          if (buffer != null) {
            assert(!buffer.isAtEnd());
            int compare = (-Utility.compare(getFreq(), buffer.getFreq()));
            if (compare > 0) {
              return;
            } else {
              processor.processFreq(getFreq());
              copyTuples(getFreqEndIndex(), processor);
            }
          } else {
            processor.processFreq(getFreq());
            copyTuples(getFreqEndIndex(), processor);
          }

          incrementFreq();
          // Stops at the end of the current anchor run, so freq runs of the next anchor are never
          // compared against the bound's freq.
          if (getAnchorEndIndex() <= readTupleIndex) {
            // already advanced.
            break;
          }
        }
      }

      /**
       * Entry point used by ShreddedReader.run with a null bound and by the combiner with the
       * runner-up's buffer.
       */
      public void copyUntil(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        copyUntilAnchor(buffer, processor);
      }
    }

    /**
     * Writer front end returned by orderedWriter. It tells ShreddedWriter about a key only when it
     * changes and then passes the record's other fields. Records arriving out of order are still
     * written; a changed key simply opens a new run.
     */
    public static class OrderedWriterClass extends OrderedWriter<AnchorText> {
      AnchorText last = null;
      ShreddedWriter shreddedWriter = null;

      public OrderedWriterClass(ShreddedWriter shreddedWriter) {
        this.shreddedWriter = shreddedWriter;
      }

      public void process(AnchorText object) throws IOException {
        boolean processAll = false;
        // The processAll flag set by an anchor change forces the freq to be announced as well, so
        // every anchor run begins with a freq header, as the nested layout requires.
        if (processAll || last == null || 0 != Utility.compare(object.anchor, last.anchor)) { processAll = true; shreddedWriter.processAnchor(object.anchor); }
        if (processAll || last == null || 0 != Utility.compare(object.freq, last.freq)) { processAll = true; shreddedWriter.processFreq(object.freq); }
        shreddedWriter.processTuple(object.linkTo, object.linkFrom);
        // Keeps the reference, not a copy, so each call needs its own object. Reusing one would
        // compare it with itself and announce no key changes.
        last = object;
      }

      public void close() throws IOException {
        shreddedWriter.close();
      }

      public Class<AnchorText> getInputClass() {
        return AnchorText.class;
      }
    }
  }
  
  /**
   * Sorts by anchor alone. In the shredded form, each anchor is written once per run, followed by
   * each record's linkTo, freq and linkFrom.
   */
  public static class AnchorOrder implements Order<AnchorText> {
    /**
     * Hashes only the anchor, consistent with lessThan treating records with equal anchors as
     * equal.
     */
    public int hash(AnchorText object) {
      int h = 0;
      h += Utility.hash(object.anchor);
      return h;
    }
    
    /**
     * Descending anchor order, the reverse of lessThan.
     */
    public Comparator<AnchorText> greaterThan() {
      return new Comparator<AnchorText>() {
        public int compare(AnchorText one, AnchorText two) {
          int result = 0;
          result = Utility.compare(one.anchor, two.anchor);
          if(result != 0) { return -result; }
          return -result;
        }
      };
    }

    /**
     * Ascending anchor order. Records with equal anchors compare as 0 whatever their other fields
     * hold.
     */
    public Comparator<AnchorText> lessThan() {
      return new Comparator<AnchorText>() {
        public int compare(AnchorText one, AnchorText two) {
          int result = 0;
          result = Utility.compare(one.anchor, two.anchor);
          if(result != 0) { return result; }
          return result;
        }
      };
    }

    public TypeReader<AnchorText> orderedReader(ArrayInput input) {
      return new ShreddedReader(input);
    }
    
    public TypeReader<AnchorText> orderedReader(ArrayInput input, int bufferSize) {
      return new ShreddedReader(input, bufferSize);
    }

    public OrderedWriter<AnchorText> orderedWriter(ArrayOutput output) {
      ShreddedWriter shreddedWriter = new ShreddedWriter(output);
      OrderedWriterClass tupleWriter = new OrderedWriterClass(shreddedWriter);
      return tupleWriter;
    }
    
    /**
     * Each input must be this order's ShreddedReader, or the cast fails with ClassCastException.
     * Anchor-only readers cannot be mixed with readers of the other orders.
     */
    public ReaderSource<AnchorText> orderedCombiner(Collection<TypeReader<AnchorText>> inputs, boolean closeOnExit) {
      ArrayList<ShreddedReader> shreddedReaders = new ArrayList();
      TypeReader<AnchorText> input;
      for(Iterator i = inputs.iterator(); i.hasNext(); ) {
        input = (TypeReader<AnchorText>) i.next();
        shreddedReaders.add( (ShreddedReader) input);
      }
      return new ShreddedCombiner(shreddedReaders, closeOnExit);
    }
    
    /**
     * Field-by-field copy sharing the string references; a null argument yields an empty record.
     */
    public AnchorText clone(AnchorText object) {
      AnchorText result = new AnchorText();
      if (object == null) return result;
      result.anchor = object.anchor;
      result.linkTo = object.linkTo;
      result.freq = object.freq;
      result.linkFrom = object.linkFrom;
      return result;
    }

    public Class<AnchorText> getOrderedClass() {
      return AnchorText.class;
    }

    public String[] getOrderSpec() {
      return new String[] { "+anchor" };
    }
    
    public static String getSpecString() {
      return "+anchor";
    }

    public static interface ShreddedSource extends Step {
    }
    
    /**
     * Only the anchor is a run key here. processTuple carries linkTo, freq and linkFrom for each
     * record under the last announced anchor.
     */
    public static interface ShreddedProcessor extends Step {
      public void processAnchor(String anchor) throws IOException;
      public void processTuple(String linkTo, long freq, String linkFrom) throws IOException;
      public void close() throws IOException;
    }

    
    public static class TupleShredder implements Processor {
      AnchorText last = null;
      public ShreddedProcessor processor;
    
      public TupleShredder(ShreddedProcessor processor) {
        this.processor = processor;
      }
    
      public AnchorText clone(AnchorText object) {
        AnchorText result = new AnchorText();
        if (object == null) return result;
        result.anchor = object.anchor;
        result.linkTo = object.linkTo;
        result.freq = object.freq;
        result.linkFrom = object.linkFrom;
        return result;
      }

      /**
       * Only a change of anchor, or the first record, produces processAnchor; every record then
       * yields one processTuple. The object is kept by reference, so callers must not reuse it.
       */
      public void process(AnchorText object) throws IOException {
        boolean wrote = false;
        if (last == null || Utility.compare(last.anchor, object.anchor) != 0 || wrote) { processor.processAnchor(object.anchor); wrote=true; }
        processor.processTuple(object.linkTo, object.freq, object.linkFrom);
        last = object;
      }
      
      public Class<AnchorText> getInputClass() {
        return AnchorText.class;
      }
      
      public void close() throws IOException {
        processor.close();
      }
    }
    
    /**
     * Keeps the pending anchor in last and completes a fresh copy on every processTuple, so
     * consumers never share the reused object.
     */
    public static class TupleUnshredder implements ShreddedProcessor {
      AnchorText last = new AnchorText();
      public org.evtemex.tupleflow.Processor<AnchorText> processor;

      public TupleUnshredder(Processor processor) {
        this.processor = processor;
      }

      public TupleUnshredder(org.evtemex.tupleflow.Processor<AnchorText> processor) {
        this.processor = processor;
      }

      public AnchorText clone(AnchorText object) {
        AnchorText result = new AnchorText();
        if (object == null) return result;
        result.anchor = object.anchor;
        result.linkTo = object.linkTo;
        result.freq = object.freq;
        result.linkFrom = object.linkFrom;
        return result;
      }

      public void processAnchor(String anchor) throws IOException {
        last.anchor = anchor;
      }

      public void processTuple(String linkTo, long freq, String linkFrom) throws IOException {
        last.linkTo = linkTo;
        last.freq = freq;
        last.linkFrom = linkFrom;
        processor.process(clone(last));
      }

      public void close() throws IOException {
        processor.close();
      }
    }

    /**
     * With a single key, anchorProcess lets the first anchor through and later anchors only when
     * their value differs. A run split across batches or inputs therefore opens once downstream.
     */
    public static class DuplicateEliminator implements ShreddedProcessor {
      public ShreddedProcessor processor;
      AnchorText last = new AnchorText();
      boolean anchorProcess = true;

      public DuplicateEliminator() {
      }

      public DuplicateEliminator(ShreddedProcessor processor) {
        this.processor = processor;
      }

      public void setShreddedProcessor(ShreddedProcessor processor) {
        this.processor = processor;
      }

      public void processAnchor(String anchor) throws IOException {
        if (anchorProcess || Utility.compare(anchor, last.anchor) != 0) {
          last.anchor = anchor;
          processor.processAnchor(anchor);
          anchorProcess = false;
        }
      }

      public void resetAnchor() {
        anchorProcess = true;
      }

      public void processTuple(String linkTo, long freq, String linkFrom) throws IOException {
        processor.processTuple(linkTo, freq, linkFrom);
      }

      public void close() throws IOException {
        processor.close();
      }
    }
    
    /**
     * Batch decoder for the anchor-only stream. Each anchor header is a string and a record count,
     * followed by that many records of linkTo, freq and linkFrom.
     */
    public static class ShreddedReader implements Step, Comparable<ShreddedReader>, TypeReader<AnchorText>, ShreddedSource {
      public ShreddedProcessor processor;
      ShreddedBuffer buffer;
      AnchorText last = new AnchorText();
      /**
       * Absolute record number at which the open anchor run ends; -1 makes the first record read a
       * header.
       */
      long updateAnchorCount = -1;
      long tupleCount = 0;
      long bufferStartCount = 0;
      ArrayInput input;

      public ShreddedReader(ArrayInput input) {
        this.input = input;
        this.buffer = new ShreddedBuffer();
      }
      
      public ShreddedReader(ArrayInput input, int bufferSize) {
        this.input = input;
        this.buffer = new ShreddedBuffer(bufferSize);
      }
      
      /**
       * Orders readers by their current anchor only. Readers with equal anchors compare as 0, and
       * PriorityQueue gives no fixed order among them, so ties may be served in any reader order.
       */
      final public int compareTo(ShreddedReader other) {
        ShreddedBuffer otherBuffer = other.getBuffer();

        if (buffer.isAtEnd() && otherBuffer.isAtEnd()) {
          return 0;
        } else if (buffer.isAtEnd()) {
          return -1;
        } else if (otherBuffer.isAtEnd()) {
          return 1;
        }

        int result = 0;
        result = Utility.compare(buffer.getAnchor(), otherBuffer.getAnchor());
        if(result != 0) { return result; }
        return result;
      }
              
      final public ShreddedBuffer getBuffer() {
        return buffer;
      }
      
      /**
       * Only one key, so only the anchor index has to follow the read position after each record.
       */
      final public AnchorText read() throws IOException {
        AnchorText result;
        
        if (buffer.isAtEnd()) {
          fill();
          if (buffer.isAtEnd()) {
            return null;
          }
        }
        
        assert(!buffer.isAtEnd());
        result = new AnchorText();
        result.anchor = buffer.getAnchor();
        result.linkTo = buffer.getLinkTo();
        result.freq = buffer.getFreq();
        result.linkFrom = buffer.getLinkFrom();
          
        buffer.incrementTuple();
        buffer.autoIncrementAnchor();
        
        return result;
      }
      
      /**
       * Decodes up to batchSize more records. When an anchor run crosses the batch boundary, for
       * example one ending at record 10003 after 10000 records, its value is put back so the 3
       * remaining records still have an anchor.
       */
      final public void fill() throws IOException {
        try {
          buffer.reset();

          if (tupleCount != 0) {
            if (updateAnchorCount - tupleCount > 0) {
              buffer.anchors.add(last.anchor);
              buffer.anchorTupleIdx.add((int) (updateAnchorCount - tupleCount));
            }
            bufferStartCount = tupleCount;
          }
          
          while (true) {
            if (buffer.isFull()) break;
            
            updateAnchor();
            // Arguments are evaluated left to right, so the reads follow the written order linkTo,
            // freq, linkFrom; changing either side alone breaks decoding.
            buffer.processTuple(input.readString(), input.readLong(), input.readString());
            tupleCount += 1;
          } 
        } catch (EOFException e) {
          // continue with whatever is in the buffer
        }
      }
      
      /**
       * Reads the anchor string and run length only when the open run is used up. Each header sets
       * the run end to the current record count plus its length.
       */
      final public void updateAnchor() throws IOException {
        if (updateAnchorCount > tupleCount) return;
         
        last.anchor = input.readString();  
        updateAnchorCount = tupleCount + input.readInt();  
        buffer.processAnchor(last.anchor);
      }

      /**
       * Pushes all batches to the processor with no merge bound and closes it at the end of the
       * input. Repeated anchors at batch starts are dropped by the DuplicateEliminator that
       * setProcessor installs.
       */
      public void run() throws IOException {
        while (true) {
          fill();
          if (buffer.isAtEnd()) {
            processor.close();
            return;
          } else {
            buffer.copyUntil(null, processor);
          } 
        }
      }

      /**
       * Every accepted consumer ends up behind a new DuplicateEliminator. Anything other than a
       * shredded or whole-record processor is rejected with IncompatibleProcessorException.
       */
      public void setProcessor(Step processor) throws IncompatibleProcessorException {
        if (processor instanceof ShreddedProcessor) {
          this.processor = new DuplicateEliminator( (ShreddedProcessor) processor );
        } else if (processor instanceof Processor) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (Processor) processor) );
        } else if (processor instanceof org.evtemex.tupleflow.Processor ) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (org.evtemex.tupleflow.Processor<AnchorText>) processor) );
        } else {
          throw new IncompatibleProcessorException(processor.getClass().getName() + " is not supported by " + getClass().getName());
        }
      }

      public Class<AnchorText> getOutputClass() {
        return AnchorText.class;
      }
    }
    
    /**
     * Merges anchor-sorted readers by their current anchor. run() pushes runs to the processor,
     * and read() pulls single records.
     */
    public static class ShreddedCombiner implements ReaderSource<AnchorText>, ShreddedSource {
      public ShreddedProcessor processor;
      Collection<ShreddedReader> readers;
      boolean closeOnExit = false;
      boolean uninitialized = true;
      PriorityQueue<ShreddedReader> queue = new PriorityQueue();

      public ShreddedCombiner(Collection<ShreddedReader> readers, boolean closeOnExit) {
        this.readers = readers;
        this.closeOnExit = closeOnExit;
      }

      public void setProcessor(Step processor) throws IncompatibleProcessorException {
        if (processor instanceof ShreddedProcessor) {
          this.processor = new DuplicateEliminator( (ShreddedProcessor) processor );
        } else if (processor instanceof Processor) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (Processor) processor) );
        } else if (processor instanceof org.evtemex.tupleflow.Processor ) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (org.evtemex.tupleflow.Processor<AnchorText>) processor) );
        } else {
          throw new IncompatibleProcessorException(processor.getClass().getName() + " is not supported by " + getClass().getName());
        }
      }

      public Class<AnchorText> getOutputClass() {
        return AnchorText.class;
      }

      public void initialize() throws IOException {
        Iterator<ShreddedReader> i = readers.iterator();
        while (i.hasNext()) {
          ShreddedReader reader = i.next();
          reader.fill();
          if (!reader.getBuffer().isAtEnd()) {
            queue.add(reader);
          }
        }
        uninitialized = false;
      }

      /**
       * Each turn copies whole anchor runs from the top reader while they do not sort after the
       * runner-up's anchor, so equal anchors from several inputs come out in turn under one
       * announcement.
       */
      public void run() throws IOException {
        initialize();

        while (queue.size() > 0) {
          ShreddedReader top = queue.poll();
          ShreddedReader nextTop = null;
          ShreddedBuffer topBuffer;
          assert(!top.getBuffer().isAtEnd());

          if (queue.size() > 0) {
            topBuffer = queue.peek().getBuffer();
            assert(!topBuffer.isAtEnd());
          } else {
            topBuffer = null;
          }

          top.getBuffer().copyUntil(topBuffer, processor);
          if (top.getBuffer().isAtEnd()) {
            top.fill();
          }

          if (!top.getBuffer().isAtEnd()) {
            queue.add(top);
          }
        }
        
        if (closeOnExit) {
          processor.close();
        }
      }

      /**
       * Pull mode: takes one record from the reader with the smallest anchor and re-queues that
       * reader after refilling it if its batch ran out. Readers that come back empty are dropped
       * on the next call.
       */
      public AnchorText read() throws IOException {
        if (uninitialized) {
          initialize();
        }

        AnchorText result = null;
        
        while (queue.size() > 0) {
          ShreddedReader top = queue.poll();
          result = top.read();
          
          if (result == null) {
            continue;

          } else {
            if (top.getBuffer().isAtEnd()) {
              top.fill();
            }
            queue.offer(top);
            break;
          }
        }
        
        return result;
      }
    }
    
    /**
     * Buffers and writes anchor-only runs. Example: (a,x1,5,y1) and (a,x2,7,y2) become a,2;
     * x1,5,y1; x2,7,y2, and a flush inside a run writes the anchor again with the remaining count.
     */
    public static class ShreddedWriter implements ShreddedProcessor {
      ArrayOutput output;
      ShreddedBuffer buffer = new ShreddedBuffer();
      String lastAnchor;
      boolean lastFlush = false;

      public ShreddedWriter(ArrayOutput output) {
        this.output = output;
      }

      public void close() throws IOException {
        flush();
      }

      public void processAnchor(String anchor) {
        lastAnchor = anchor;
        buffer.processAnchor(anchor);
      }

      /**
       * After a flush the anchor list is empty, so the last anchor is re-added before the record;
       * that keeps the assertion in ShreddedBuffer.processTuple satisfied and gives the new batch
       * its own header.
       */
      final public void processTuple(String linkTo, long freq, String linkFrom) throws IOException {
        if (lastFlush) {
          if (buffer.anchors.size() == 0) {
            buffer.processAnchor(lastAnchor);
          }
          lastFlush = false;
        }
        buffer.processTuple(linkTo, freq, linkFrom);
        if (buffer.isFull()) {
          flush();
        }
      }

      /**
       * Per-record fields go out in the order the reader expects: linkTo string, freq long,
       * linkFrom string.
       */
      final public void flushTuples(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          output.writeString(buffer.getLinkTo());
          output.writeLong(buffer.getFreq());
          output.writeString(buffer.getLinkFrom());

          buffer.incrementTuple();
        }
      }

      /**
       * Writes each anchor with its record count up to endIndex, then that run's records. Example:
       * anchorTupleIdx [0,2] with 3 records writes the first anchor with 2 and the second with 1.
       */
      final public void flushAnchor(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          int blockEnd = buffer.getAnchorEndIndex();
          int length = blockEnd - buffer.getReadIndex();

          output.writeString(buffer.getAnchor());

          output.writeInt(length);
          buffer.incrementAnchor();
          
          flushTuples(blockEnd);
          assert(blockEnd == buffer.getReadIndex());
        }
      }

      /**
       * Writes everything buffered and resets the buffer; lastFlush makes the next record
       * re-announce the open anchor.
       */
      public void flush() throws IOException {
        flushAnchor(buffer.getWriteIndex());
        buffer.reset();
        lastFlush = true;
      }

    }

    /**
     * Anchor-only batch: anchor values with their run starts in lists, while linkTo, freq and
     * linkFrom sit in arrays indexed by record.
     */
    public static class ShreddedBuffer {
      ArrayList<String> anchors = new ArrayList();
      ArrayList<Integer> anchorTupleIdx = new ArrayList();
      int anchorReadIdx = 0;

      String linkTos[];

      long freqs[];

      String linkFroms[];

      int writeTupleIndex = 0;
      int readTupleIndex = 0;
      int batchSize;
              
      public ShreddedBuffer(int batchSize) {
        this.batchSize = batchSize;
        this.linkTos = new String[batchSize];
        this.freqs = new long[batchSize];
        this.linkFroms = new String[batchSize];
      }

      public ShreddedBuffer() {
        this(10000);
      }

      public void processAnchor(String anchor) {
        anchors.add(anchor);
        anchorTupleIdx.add(writeTupleIndex);
      }

      /**
       * Stores all three per-record values at writeTupleIndex; it needs a prior anchor in this
       * batch, as the assert states.
       */
      public void processTuple(String linkTo, long freq, String linkFrom) {
        assert(anchors.size() > 0);
        linkTos[writeTupleIndex] = linkTo;
        freqs[writeTupleIndex] = freq;
        linkFroms[writeTupleIndex] = linkFrom;
        writeTupleIndex += 1;
      }
      
      public void resetData() {
        anchors.clear();
        anchorTupleIdx.clear();
        writeTupleIndex = 0;
      }
      
      public void resetRead() {
        readTupleIndex = 0;
        anchorReadIdx = 0;
      }
      
      public void reset() {
        resetData();
        resetRead();
      }

      public boolean isFull() {
        return (writeTupleIndex >= batchSize);
      }
      
      public boolean isEmpty() {
        return (writeTupleIndex == 0);
      }
      
      public boolean isAtEnd() {
        return (readTupleIndex >= writeTupleIndex);
      }
      
      public void incrementAnchor() {
        anchorReadIdx += 1;
      }

      /**
       * Moves anchorReadIdx onto the run that contains the read position and never beyond the last
       * run once the batch is drained.
       */
      public void autoIncrementAnchor() {
        while (readTupleIndex >= getAnchorEndIndex() && readTupleIndex < writeTupleIndex) {
          anchorReadIdx += 1;
        }
      }
      
      public void incrementTuple() {
        readTupleIndex += 1;
      }
      
      /**
       * The current run ends where the next recorded run starts, or at writeTupleIndex for the
       * last run.
       */
      public int getAnchorEndIndex() {
        if (anchorReadIdx + 1 >= anchorTupleIdx.size()) {
          return writeTupleIndex;
        } else {
          return anchorTupleIdx.get(anchorReadIdx + 1);
        }
      }
      
      public int getReadIndex() {
        return readTupleIndex;
      }
      
      public int getWriteIndex() {
        return writeTupleIndex;
      }
      
      public String getAnchor() {
        assert(readTupleIndex < writeTupleIndex);
        assert(anchorReadIdx < anchors.size());
        return anchors.get(anchorReadIdx);
      }
      
      public String getLinkTo() {
        assert(readTupleIndex < writeTupleIndex);
        return linkTos[readTupleIndex];
      }
      
      public long getFreq() {
        assert(readTupleIndex < writeTupleIndex);
        return freqs[readTupleIndex];
      }

      public String getLinkFrom() {
        assert(readTupleIndex < writeTupleIndex);
        return linkFroms[readTupleIndex];
      }

      /**
       * Emits each record's linkTo, freq and linkFrom up to endIndex without any anchor callback.
       */
      public void copyTuples(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processTuple(getLinkTo(), getFreq(), getLinkFrom());
          incrementTuple();
        }
      }

      /**
       * Copies whole anchor runs up to endIndex, announcing each one first; endIndex must coincide
       * with a run end.
       */
      public void copyUntilIndexAnchor(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processAnchor( getAnchor() );
          assert(getAnchorEndIndex() <= endIndex);
          copyTuples(getAnchorEndIndex(), processor);
          incrementAnchor();
        }
      }

      /**
       * Copies each anchor run whose value does not sort after the bound's anchor, equal ones
       * included, so ties go to the reader currently on top. After a run it moves to the next run
       * and compares that one again, returning at the first greater anchor.
       */
      public void copyUntilAnchor(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        while (!isAtEnd()) {
          if (buffer != null) {
            assert(!buffer.isAtEnd());
            if (Utility.compare(getAnchor(), buffer.getAnchor()) > 0) {
              return;
            } else {
              processor.processAnchor(getAnchor());
            }

            copyTuples(getAnchorEndIndex(), processor);
          } else {
            processor.processAnchor(getAnchor());
            copyTuples(getAnchorEndIndex(), processor);
          }

          incrementAnchor();
        }
      }

      public void copyUntil(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        copyUntilAnchor(buffer, processor);
      }
    }

    /**
     * Announces the anchor only when it changes and passes linkTo, freq and linkFrom for every
     * record to ShreddedWriter.
     */
    public static class OrderedWriterClass extends OrderedWriter<AnchorText> {
      AnchorText last = null;
      ShreddedWriter shreddedWriter = null;

      public OrderedWriterClass(ShreddedWriter shreddedWriter) {
        this.shreddedWriter = shreddedWriter;
      }

      public void process(AnchorText object) throws IOException {
        boolean processAll = false;
        // processAll has no lower key to force in this order, since only the anchor is grouped.
        if (processAll || last == null || 0 != Utility.compare(object.anchor, last.anchor)) { processAll = true; shreddedWriter.processAnchor(object.anchor); }
        shreddedWriter.processTuple(object.linkTo, object.freq, object.linkFrom);
        last = object;
      }

      public void close() throws IOException {
        shreddedWriter.close();
      }

      public Class<AnchorText> getInputClass() {
        return AnchorText.class;
      }
    }
  }
  
  /**
   * Sorts by anchor, then by linkTo, both ascending. In the shredded form, linkTo runs nest inside
   * anchor runs, and each record keeps only freq and linkFrom.
   */
  public static class AnchorLinkToOrder implements Order<AnchorText> {
    /**
     * Adds the hashes of the two sort keys, so records equal under lessThan hash alike.
     */
    public int hash(AnchorText object) {
      int h = 0;
      h += Utility.hash(object.anchor);
      h += Utility.hash(object.linkTo);
      return h;
    }
    
    /**
     * Reverses both levels: anchors descending, then linkTo descending within one anchor.
     */
    public Comparator<AnchorText> greaterThan() {
      return new Comparator<AnchorText>() {
        public int compare(AnchorText one, AnchorText two) {
          int result = 0;
          result = Utility.compare(one.anchor, two.anchor);
          if(result != 0) { return -result; }
          result = Utility.compare(one.linkTo, two.linkTo);
          if(result != 0) { return -result; }
          return -result;
        }
      };
    }

    /**
     * Anchor ascending, then linkTo ascending; freq and linkFrom never take part.
     */
    public Comparator<AnchorText> lessThan() {
      return new Comparator<AnchorText>() {
        public int compare(AnchorText one, AnchorText two) {
          int result = 0;
          result = Utility.compare(one.anchor, two.anchor);
          if(result != 0) { return result; }
          result = Utility.compare(one.linkTo, two.linkTo);
          if(result != 0) { return result; }
          return result;
        }
      };
    }

    public TypeReader<AnchorText> orderedReader(ArrayInput input) {
      return new ShreddedReader(input);
    }
    
    public TypeReader<AnchorText> orderedReader(ArrayInput input, int bufferSize) {
      return new ShreddedReader(input, bufferSize);
    }

    public OrderedWriter<AnchorText> orderedWriter(ArrayOutput output) {
      ShreddedWriter shreddedWriter = new ShreddedWriter(output);
      OrderedWriterClass tupleWriter = new OrderedWriterClass(shreddedWriter);
      return tupleWriter;
    }
    
    /**
     * Casts each input to this order's ShreddedReader; the merge assumes each one is already
     * sorted by anchor and then linkTo.
     */
    public ReaderSource<AnchorText> orderedCombiner(Collection<TypeReader<AnchorText>> inputs, boolean closeOnExit) {
      ArrayList<ShreddedReader> shreddedReaders = new ArrayList();
      TypeReader<AnchorText> input;
      for(Iterator i = inputs.iterator(); i.hasNext(); ) {
        input = (TypeReader<AnchorText>) i.next();
        shreddedReaders.add( (ShreddedReader) input);
      }
      return new ShreddedCombiner(shreddedReaders, closeOnExit);
    }
    
    public AnchorText clone(AnchorText object) {
      AnchorText result = new AnchorText();
      if (object == null) return result;
      result.anchor = object.anchor;
      result.linkTo = object.linkTo;
      result.freq = object.freq;
      result.linkFrom = object.linkFrom;
      return result;
    }

    public Class<AnchorText> getOrderedClass() {
      return AnchorText.class;
    }

    public String[] getOrderSpec() {
      return new String[] { "+anchor", "+linkTo" };
    }
    
    public static String getSpecString() {
      return "+anchor +linkTo";
    }

    public static interface ShreddedSource extends Step {
    }
    
    /**
     * processAnchor opens an anchor run, processLinkTo opens a linkTo run inside it, and
     * processTuple delivers freq and linkFrom under both. Announcements must come outer level
     * first.
     */
    public static interface ShreddedProcessor extends Step {
      public void processAnchor(String anchor) throws IOException;
      public void processLinkTo(String linkTo) throws IOException;
      public void processTuple(long freq, String linkFrom) throws IOException;
      public void close() throws IOException;
    }

    
    public static class TupleShredder implements Processor {
      AnchorText last = null;
      public ShreddedProcessor processor;
    
      public TupleShredder(ShreddedProcessor processor) {
        this.processor = processor;
      }
    
      public AnchorText clone(AnchorText object) {
        AnchorText result = new AnchorText();
        if (object == null) return result;
        result.anchor = object.anchor;
        result.linkTo = object.linkTo;
        result.freq = object.freq;
        result.linkFrom = object.linkFrom;
        return result;
      }

      /**
       * A changed anchor forces linkTo out as well. For example, (a,p) followed by (b,p) gives
       * processAnchor(b) and processLinkTo(p), opening a linkTo run under the new anchor.
       */
      public void process(AnchorText object) throws IOException {
        boolean wrote = false;
        if (last == null || Utility.compare(last.anchor, object.anchor) != 0 || wrote) { processor.processAnchor(object.anchor); wrote=true; }
        if (last == null || Utility.compare(last.linkTo, object.linkTo) != 0 || wrote) { processor.processLinkTo(object.linkTo); wrote=true; }
        processor.processTuple(object.freq, object.linkFrom);
        last = object;
      }
      
      public Class<AnchorText> getInputClass() {
        return AnchorText.class;
      }
      
      public void close() throws IOException {
        processor.close();
      }
    }
    
    /**
     * Holds the current anchor and linkTo in last and emits a copy completed with freq and
     * linkFrom on each processTuple.
     */
    public static class TupleUnshredder implements ShreddedProcessor {
      AnchorText last = new AnchorText();
      public org.evtemex.tupleflow.Processor<AnchorText> processor;

      public TupleUnshredder(Processor processor) {
        this.processor = processor;
      }

      public TupleUnshredder(org.evtemex.tupleflow.Processor<AnchorText> processor) {
        this.processor = processor;
      }

      public AnchorText clone(AnchorText object) {
        AnchorText result = new AnchorText();
        if (object == null) return result;
        result.anchor = object.anchor;
        result.linkTo = object.linkTo;
        result.freq = object.freq;
        result.linkFrom = object.linkFrom;
        return result;
      }

      public void processAnchor(String anchor) throws IOException {
        last.anchor = anchor;
      }

      public void processLinkTo(String linkTo) throws IOException {
        last.linkTo = linkTo;
      }

      public void processTuple(long freq, String linkFrom) throws IOException {
        last.freq = freq;
        last.linkFrom = linkFrom;
        processor.process(clone(last));
      }

      public void close() throws IOException {
        processor.close();
      }
    }

    /**
     * Filters repeated anchor and linkTo announcements. A forwarded anchor re-arms linkTo, so an
     * equal linkTo under a new anchor still passes.
     */
    public static class DuplicateEliminator implements ShreddedProcessor {
      public ShreddedProcessor processor;
      AnchorText last = new AnchorText();
      boolean anchorProcess = true;
      boolean linkToProcess = true;

      public DuplicateEliminator() {
      }

      public DuplicateEliminator(ShreddedProcessor processor) {
        this.processor = processor;
      }

      public void setShreddedProcessor(ShreddedProcessor processor) {
        this.processor = processor;
      }

      /**
       * Example: anchor a with linkTo p, then anchor b with linkTo p. The second p is forwarded
       * because resetLinkTo ran when b was forwarded.
       */
      public void processAnchor(String anchor) throws IOException {
        if (anchorProcess || Utility.compare(anchor, last.anchor) != 0) {
          last.anchor = anchor;
          processor.processAnchor(anchor);
          resetLinkTo();
          anchorProcess = false;
        }
      }

      /**
       * Under an unchanged anchor, a linkTo equal to the last one is dropped. This joins linkTo
       * runs that a batch boundary or a merge split in two.
       */
      public void processLinkTo(String linkTo) throws IOException {
        if (linkToProcess || Utility.compare(linkTo, last.linkTo) != 0) {
          last.linkTo = linkTo;
          processor.processLinkTo(linkTo);
          linkToProcess = false;
        }
      }

      public void resetAnchor() {
        anchorProcess = true;
        resetLinkTo();
      }

      public void resetLinkTo() {
        linkToProcess = true;
      }

      public void processTuple(long freq, String linkFrom) throws IOException {
        processor.processTuple(freq, linkFrom);
      }

      public void close() throws IOException {
        processor.close();
      }
    }
    
    /**
     * Decodes the anchor/linkTo stream: anchor header, linkTo header, then freq and linkFrom per
     * record, with the counts in the headers marking where each run ends.
     */
    public static class ShreddedReader implements Step, Comparable<ShreddedReader>, TypeReader<AnchorText>, ShreddedSource {
      public ShreddedProcessor processor;
      ShreddedBuffer buffer;
      AnchorText last = new AnchorText();
      long updateAnchorCount = -1;
      /**
       * Absolute record number at which the open linkTo run ends; -1 forces a header read on the
       * first record.
       */
      long updateLinkToCount = -1;
      long tupleCount = 0;
      long bufferStartCount = 0;
      ArrayInput input;

      public ShreddedReader(ArrayInput input) {
        this.input = input;
        this.buffer = new ShreddedBuffer();
      }
      
      public ShreddedReader(ArrayInput input, int bufferSize) {
        this.input = input;
        this.buffer = new ShreddedBuffer(bufferSize);
      }
      
      /**
       * Orders readers by current anchor, then current linkTo, both ascending. Exhausted buffers
       * sort first so the combiner can drop them.
       */
      final public int compareTo(ShreddedReader other) {
        ShreddedBuffer otherBuffer = other.getBuffer();

        if (buffer.isAtEnd() && otherBuffer.isAtEnd()) {
          return 0;
        } else if (buffer.isAtEnd()) {
          return -1;
        } else if (otherBuffer.isAtEnd()) {
          return 1;
        }

        int result = 0;
        result = Utility.compare(buffer.getAnchor(), otherBuffer.getAnchor());
        if(result != 0) { return result; }
        result = Utility.compare(buffer.getLinkTo(), otherBuffer.getLinkTo());
        if(result != 0) { return result; }
        return result;
      }
              
      final public ShreddedBuffer getBuffer() {
        return buffer;
      }
      
      final public AnchorText read() throws IOException {
        AnchorText result;
        
        if (buffer.isAtEnd()) {
          fill();
          if (buffer.isAtEnd()) {
            return null;
          }
        }
        
        assert(!buffer.isAtEnd());
        result = new AnchorText();
        result.anchor = buffer.getAnchor();
        result.linkTo = buffer.getLinkTo();
        result.freq = buffer.getFreq();
        result.linkFrom = buffer.getLinkFrom();
          
        // After each record, both key indexes are brought onto the runs that contain the new read
        // position, outer level first.
        buffer.incrementTuple();
        buffer.autoIncrementAnchor();
        buffer.autoIncrementLinkTo();
        
        return result;
      }
      
      /**
       * Refills the batch. An anchor run and a linkTo run that continue past the boundary are
       * re-seeded with their last values before new records are decoded, since the stream does not
       * repeat their headers.
       */
      final public void fill() throws IOException {
        try {
          buffer.reset();

          if (tupleCount != 0) {
            if (updateAnchorCount - tupleCount > 0) {
              buffer.anchors.add(last.anchor);
              buffer.anchorTupleIdx.add((int) (updateAnchorCount - tupleCount));
            }
            // The linkTo run is carried independently of the anchor check. When the anchor run
            // ended exactly here, its count difference is 0 and only the new headers read in the
            // loop apply.
            if (updateLinkToCount - tupleCount > 0) {
              buffer.linkTos.add(last.linkTo);
              buffer.linkToTupleIdx.add((int) (updateLinkToCount - tupleCount));
            }
            bufferStartCount = tupleCount;
          }
          
          while (true) {
            if (buffer.isFull()) break;
            
            // updateLinkTo checks anchor itself whenever a linkTo header is due, so one call per
            // record is enough.
            updateLinkTo();
            // Reads freq before linkFrom, left to right, the same order as
            // ShreddedWriter.flushTuples writes them.
            buffer.processTuple(input.readLong(), input.readString());
            tupleCount += 1;
          } 
        } catch (EOFException e) {
          // continue with whatever is in the buffer
        }
      }
      
      final public void updateAnchor() throws IOException {
        if (updateAnchorCount > tupleCount) return;
         
        last.anchor = input.readString();  
        updateAnchorCount = tupleCount + input.readInt();  
        buffer.processAnchor(last.anchor);
      }

      /**
       * linkTo runs nest inside anchor runs, so an anchor header can only be due when a linkTo
       * header is. Trace for a,3; p,1; f1,l1; q,2; ...: record 0 reads a and p, record 1 reads q,
       * and record 2 reads nothing.
       */
      final public void updateLinkTo() throws IOException {
        if (updateLinkToCount > tupleCount) return;
         
        updateAnchor();  
        last.linkTo = input.readString();  
        updateLinkToCount = tupleCount + input.readInt();  
        buffer.processLinkTo(last.linkTo);
      }

      /**
       * Copies batch after batch to the processor with no bound and closes it when the input is
       * drained.
       */
      public void run() throws IOException {
        while (true) {
          fill();
          if (buffer.isAtEnd()) {
            processor.close();
            return;
          } else {
            buffer.copyUntil(null, processor);
          } 
        }
      }

      public void setProcessor(Step processor) throws IncompatibleProcessorException {
        if (processor instanceof ShreddedProcessor) {
          this.processor = new DuplicateEliminator( (ShreddedProcessor) processor );
        } else if (processor instanceof Processor) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (Processor) processor) );
        } else if (processor instanceof org.evtemex.tupleflow.Processor ) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (org.evtemex.tupleflow.Processor<AnchorText>) processor) );
        } else {
          throw new IncompatibleProcessorException(processor.getClass().getName() + " is not supported by " + getClass().getName());
        }
      }

      public Class<AnchorText> getOutputClass() {
        return AnchorText.class;
      }
    }
    
    /**
     * Merges readers sorted by anchor and linkTo into one stream; DuplicateEliminator joins runs
     * that continue from one reader to the next.
     */
    public static class ShreddedCombiner implements ReaderSource<AnchorText>, ShreddedSource {
      public ShreddedProcessor processor;
      Collection<ShreddedReader> readers;
      boolean closeOnExit = false;
      boolean uninitialized = true;
      PriorityQueue<ShreddedReader> queue = new PriorityQueue();

      public ShreddedCombiner(Collection<ShreddedReader> readers, boolean closeOnExit) {
        this.readers = readers;
        this.closeOnExit = closeOnExit;
      }

      public void setProcessor(Step processor) throws IncompatibleProcessorException {
        if (processor instanceof ShreddedProcessor) {
          this.processor = new DuplicateEliminator( (ShreddedProcessor) processor );
        } else if (processor instanceof Processor) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (Processor) processor) );
        } else if (processor instanceof org.evtemex.tupleflow.Processor ) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (org.evtemex.tupleflow.Processor<AnchorText>) processor) );
        } else {
          throw new IncompatibleProcessorException(processor.getClass().getName() + " is not supported by " + getClass().getName());
        }
      }

      public Class<AnchorText> getOutputClass() {
        return AnchorText.class;
      }

      public void initialize() throws IOException {
        Iterator<ShreddedReader> i = readers.iterator();
        while (i.hasNext()) {
          ShreddedReader reader = i.next();
          reader.fill();
          if (!reader.getBuffer().isAtEnd()) {
            queue.add(reader);
          }
        }
        uninitialized = false;
      }

      /**
       * Each turn copies from the top reader until its anchor, or on an equal anchor its linkTo,
       * would sort after the runner-up's current values.
       */
      public void run() throws IOException {
        initialize();

        while (queue.size() > 0) {
          ShreddedReader top = queue.poll();
          ShreddedReader nextTop = null;
          ShreddedBuffer topBuffer;
          assert(!top.getBuffer().isAtEnd());

          if (queue.size() > 0) {
            topBuffer = queue.peek().getBuffer();
            assert(!topBuffer.isAtEnd());
          } else {
            topBuffer = null;
          }

          top.getBuffer().copyUntil(topBuffer, processor);
          if (top.getBuffer().isAtEnd()) {
            top.fill();
          }

          if (!top.getBuffer().isAtEnd()) {
            queue.add(top);
          }
        }
        
        if (closeOnExit) {
          processor.close();
        }
      }

      /**
       * Returns one record per call from the reader whose current anchor and linkTo are smallest.
       * A reader is refilled before re-queueing whenever its batch has run out.
       */
      public AnchorText read() throws IOException {
        if (uninitialized) {
          initialize();
        }

        AnchorText result = null;
        
        while (queue.size() > 0) {
          ShreddedReader top = queue.poll();
          result = top.read();
          
          if (result == null) {
            continue;

          } else {
            if (top.getBuffer().isAtEnd()) {
              top.fill();
            }
            queue.offer(top);
            break;
          }
        }
        
        return result;
      }
    }
    
    /**
     * Writes nested runs: anchor and count, then linkTo and count, then freq and linkFrom per
     * record. Example: (a,p,1,f), (a,p,2,g), (a,q,3,h) become a,3; p,2; 1,f; 2,g; q,1; 3,h.
     */
    public static class ShreddedWriter implements ShreddedProcessor {
      ArrayOutput output;
      ShreddedBuffer buffer = new ShreddedBuffer();
      String lastAnchor;
      String lastLinkTo;
      boolean lastFlush = false;

      public ShreddedWriter(ArrayOutput output) {
        this.output = output;
      }

      public void close() throws IOException {
        flush();
      }

      public void processAnchor(String anchor) {
        lastAnchor = anchor;
        buffer.processAnchor(anchor);
      }

      public void processLinkTo(String linkTo) {
        lastLinkTo = linkTo;
        buffer.processLinkTo(linkTo);
      }

      /**
       * After a flush, any key not announced since then is re-added from lastAnchor or lastLinkTo,
       * so the new batch begins with both headers, as the reader needs.
       */
      final public void processTuple(long freq, String linkFrom) throws IOException {
        if (lastFlush) {
          if (buffer.anchors.size() == 0) {
            buffer.processAnchor(lastAnchor);
          }
          if (buffer.linkTos.size() == 0) {
            buffer.processLinkTo(lastLinkTo);
          }
          lastFlush = false;
        }
        buffer.processTuple(freq, linkFrom);
        if (buffer.isFull()) {
          flush();
        }
      }

      /**
       * Only freq and linkFrom are written per record; the keys come from the enclosing headers.
       */
      final public void flushTuples(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          output.writeLong(buffer.getFreq());
          output.writeString(buffer.getLinkFrom());

          buffer.incrementTuple();
        }
      }

      /**
       * Writes each anchor run as its value and length and then its linkTo runs. The nested write
       * has to end exactly at the anchor run's end.
       */
      final public void flushAnchor(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          int blockEnd = buffer.getAnchorEndIndex();
          int length = blockEnd - buffer.getReadIndex();

          output.writeString(buffer.getAnchor());

          output.writeInt(length);
          buffer.incrementAnchor();
          
          flushLinkTo(blockEnd);
          assert(blockEnd == buffer.getReadIndex());
        }
      }

      /**
       * For each linkTo run from the read position, writes its value and the count up to the next
       * linkTo start, then those records. Example: linkToTupleIdx [0,2] with 3 records writes
       * lengths 2 and 1.
       */
      final public void flushLinkTo(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          int blockEnd = buffer.getLinkToEndIndex();
          int length = blockEnd - buffer.getReadIndex();

          output.writeString(buffer.getLinkTo());

          output.writeInt(length);
          buffer.incrementLinkTo();
          
          flushTuples(blockEnd);
          assert(blockEnd == buffer.getReadIndex());
        }
      }

      /**
       * Writes everything buffered, starting from the outermost key, and rewinds the buffer for
       * the next batch.
       */
      public void flush() throws IOException {
        flushAnchor(buffer.getWriteIndex());
        buffer.reset();
        lastFlush = true;
      }

    }

    /**
     * Batch with two run-grouped keys, anchor and linkTo, each with its own value list, start list
     * and read index; freq and linkFrom are per-record arrays.
     */
    public static class ShreddedBuffer {
      ArrayList<String> anchors = new ArrayList();
      ArrayList<String> linkTos = new ArrayList();
      ArrayList<Integer> anchorTupleIdx = new ArrayList();
      ArrayList<Integer> linkToTupleIdx = new ArrayList();
      int anchorReadIdx = 0;
      int linkToReadIdx = 0;

      long freqs[];

      String linkFroms[];

      int writeTupleIndex = 0;
      int readTupleIndex = 0;
      int batchSize;
              
      public ShreddedBuffer(int batchSize) {
        this.batchSize = batchSize;
        this.freqs = new long[batchSize];
        this.linkFroms = new String[batchSize];
      }

      public ShreddedBuffer() {
        this(10000);
      }

      public void processAnchor(String anchor) {
        anchors.add(anchor);
        anchorTupleIdx.add(writeTupleIndex);
      }
      
      public void processLinkTo(String linkTo) {
        linkTos.add(linkTo);
        linkToTupleIdx.add(writeTupleIndex);
      }

      /**
       * Needs at least one anchor and one linkTo announced in this batch, which writers and the
       * reader's carry-over ensure before the first record.
       */
      public void processTuple(long freq, String linkFrom) {
        assert(anchors.size() > 0);
        assert(linkTos.size() > 0);
        freqs[writeTupleIndex] = freq;
        linkFroms[writeTupleIndex] = linkFrom;
        writeTupleIndex += 1;
      }
      
      public void resetData() {
        anchors.clear();
        linkTos.clear();
        anchorTupleIdx.clear();
        linkToTupleIdx.clear();
        writeTupleIndex = 0;
      }
      
      public void resetRead() {
        readTupleIndex = 0;
        anchorReadIdx = 0;
        linkToReadIdx = 0;
      }
      
      public void reset() {
        resetData();
        resetRead();
      }

      public boolean isFull() {
        return (writeTupleIndex >= batchSize);
      }
      
      public boolean isEmpty() {
        return (writeTupleIndex == 0);
      }
      
      public boolean isAtEnd() {
        return (readTupleIndex >= writeTupleIndex);
      }
      
      public void incrementAnchor() {
        anchorReadIdx += 1;
      }

      public void autoIncrementAnchor() {
        while (readTupleIndex >= getAnchorEndIndex() && readTupleIndex < writeTupleIndex) {
          anchorReadIdx += 1;
        }
      }
      
      public void incrementLinkTo() {
        linkToReadIdx += 1;
      }

      /**
       * Keeps linkToReadIdx on the run that contains the read position; it never moves past the
       * last run once the batch is drained.
       */
      public void autoIncrementLinkTo() {
        while (readTupleIndex >= getLinkToEndIndex() && readTupleIndex < writeTupleIndex) {
          linkToReadIdx += 1;
        }
      }
      
      public void incrementTuple() {
        readTupleIndex += 1;
      }
      
      public int getAnchorEndIndex() {
        if (anchorReadIdx + 1 >= anchorTupleIdx.size()) {
          return writeTupleIndex;
        } else {
          return anchorTupleIdx.get(anchorReadIdx + 1);
        }
      }
      
      /**
       * End of the current linkTo run: the start of the next recorded linkTo run, or
       * writeTupleIndex.
       */
      public int getLinkToEndIndex() {
        if (linkToReadIdx + 1 >= linkToTupleIdx.size()) {
          return writeTupleIndex;
        } else {
          return linkToTupleIdx.get(linkToReadIdx + 1);
        }
      }
      
      public int getReadIndex() {
        return readTupleIndex;
      }
      
      public int getWriteIndex() {
        return writeTupleIndex;
      }
      
      public String getAnchor() {
        assert(readTupleIndex < writeTupleIndex);
        assert(anchorReadIdx < anchors.size());
        return anchors.get(anchorReadIdx);
      }
      
      public String getLinkTo() {
        assert(readTupleIndex < writeTupleIndex);
        assert(linkToReadIdx < linkTos.size());
        return linkTos.get(linkToReadIdx);
      }
      
      public long getFreq() {
        assert(readTupleIndex < writeTupleIndex);
        return freqs[readTupleIndex];
      }

      public String getLinkFrom() {
        assert(readTupleIndex < writeTupleIndex);
        return linkFroms[readTupleIndex];
      }

      /**
       * Forwards freq and linkFrom per record up to endIndex with no key callbacks.
       */
      public void copyTuples(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processTuple(getFreq(), getLinkFrom());
          incrementTuple();
        }
      }

      /**
       * Copies whole anchor runs up to endIndex, each followed by all of its linkTo runs through
       * copyUntilIndexLinkTo.
       */
      public void copyUntilIndexAnchor(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processAnchor( getAnchor() );
          assert(getAnchorEndIndex() <= endIndex);
          copyUntilIndexLinkTo(getAnchorEndIndex(), processor);
          incrementAnchor();
        }
      }

      /**
       * Announces each linkTo run up to endIndex and copies its records; each run has to end
       * within endIndex, as the assert checks.
       */
      public void copyUntilIndexLinkTo(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processLinkTo( getLinkTo() );
          assert(getLinkToEndIndex() <= endIndex);
          copyTuples(getLinkToEndIndex(), processor);
          incrementLinkTo();
        }
      }

      /**
       * Merge step at the anchor level. A smaller anchor is copied whole, an equal one is handed
       * to copyUntilLinkTo, and a greater one ends this turn.
       */
      public void copyUntilAnchor(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        while (!isAtEnd()) {
          if (buffer != null) {
            assert(!buffer.isAtEnd());
            int compare = (Utility.compare(getAnchor(), buffer.getAnchor()));
            if (compare > 0) {
              return;
            } else {
              processor.processAnchor(getAnchor());
            }

            if (compare < 0) {
              copyUntilIndexLinkTo(getAnchorEndIndex(), processor);
            } else if (compare == 0) {
              // Only the linkTo runs not after the bound's linkTo are copied. autoIncrementAnchor
              // moves past the anchor if it was used up, and the return ends the turn so the queue
              // can choose again.
              copyUntilLinkTo(buffer, processor);
              autoIncrementAnchor();
              return;
            } 
          } else {
            processor.processAnchor(getAnchor());
            copyUntilIndexLinkTo( getAnchorEndIndex(), processor);
          }

          incrementAnchor();
        }
      }

      /**
       * Copies linkTo runs of the current anchor while they do not sort after the bound's linkTo;
       * equal values are copied too. The bound's freq and linkFrom are never consulted, because
       * they are not sort keys here.
       */
      public void copyUntilLinkTo(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        while (!isAtEnd()) {
          if (buffer != null) {
            assert(!buffer.isAtEnd());
            int compare = (Utility.compare(getLinkTo(), buffer.getLinkTo()));
            if (compare > 0) {
              return;
            } else {
              processor.processLinkTo(getLinkTo());
              copyTuples(getLinkToEndIndex(), processor);
            }
          } else {
            processor.processLinkTo(getLinkTo());
            copyTuples(getLinkToEndIndex(), processor);
          }

          incrementLinkTo();
          // Ends at the end of the current anchor run, so linkTo runs of the next anchor are not
          // compared against the bound's linkTo.
          if (getAnchorEndIndex() <= readTupleIndex) {
            // already advanced.
            break;
          }
        }
      }

      public void copyUntil(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        copyUntilAnchor(buffer, processor);
      }
    }

    /**
     * Announces anchor and linkTo when they change, forcing linkTo after any anchor change, then
     * passes freq and linkFrom for each record.
     */
    public static class OrderedWriterClass extends OrderedWriter<AnchorText> {
      AnchorText last = null;
      ShreddedWriter shreddedWriter = null;

      public OrderedWriterClass(ShreddedWriter shreddedWriter) {
        this.shreddedWriter = shreddedWriter;
      }

      public void process(AnchorText object) throws IOException {
        boolean processAll = false;
        if (processAll || last == null || 0 != Utility.compare(object.anchor, last.anchor)) { processAll = true; shreddedWriter.processAnchor(object.anchor); }
        if (processAll || last == null || 0 != Utility.compare(object.linkTo, last.linkTo)) { processAll = true; shreddedWriter.processLinkTo(object.linkTo); }
        shreddedWriter.processTuple(object.freq, object.linkFrom);
        last = object;
      }

      public void close() throws IOException {
        shreddedWriter.close();
      }

      public Class<AnchorText> getInputClass() {
        return AnchorText.class;
      }
    }
  }
  
  /**
   * Sorts by linkTo, then linkFrom, then anchor, all ascending. Three run-grouped keys nest in
   * that order, and each record keeps only its freq.
   */
  public static class LinkToLinkFromAnchorOrder implements Order<AnchorText> {
    /**
     * Adds the hashes of all three sort keys, so records equal under lessThan hash alike.
     */
    public int hash(AnchorText object) {
      int h = 0;
      h += Utility.hash(object.linkTo);
      h += Utility.hash(object.linkFrom);
      h += Utility.hash(object.anchor);
      return h;
    }
    
    /**
     * Reverses all three levels: linkTo, linkFrom and anchor all descending.
     */
    public Comparator<AnchorText> greaterThan() {
      return new Comparator<AnchorText>() {
        public int compare(AnchorText one, AnchorText two) {
          int result = 0;
          result = Utility.compare(one.linkTo, two.linkTo);
          if(result != 0) { return -result; }
          result = Utility.compare(one.linkFrom, two.linkFrom);
          if(result != 0) { return -result; }
          result = Utility.compare(one.anchor, two.anchor);
          if(result != 0) { return -result; }
          return -result;
        }
      };
    }

    /**
     * linkTo first, then linkFrom, then anchor; freq never takes part, so records differing only
     * in freq compare as 0.
     */
    public Comparator<AnchorText> lessThan() {
      return new Comparator<AnchorText>() {
        public int compare(AnchorText one, AnchorText two) {
          int result = 0;
          result = Utility.compare(one.linkTo, two.linkTo);
          if(result != 0) { return result; }
          result = Utility.compare(one.linkFrom, two.linkFrom);
          if(result != 0) { return result; }
          result = Utility.compare(one.anchor, two.anchor);
          if(result != 0) { return result; }
          return result;
        }
      };
    }

    public TypeReader<AnchorText> orderedReader(ArrayInput input) {
      return new ShreddedReader(input);
    }
    
    public TypeReader<AnchorText> orderedReader(ArrayInput input, int bufferSize) {
      return new ShreddedReader(input, bufferSize);
    }

    public OrderedWriter<AnchorText> orderedWriter(ArrayOutput output) {
      ShreddedWriter shreddedWriter = new ShreddedWriter(output);
      OrderedWriterClass tupleWriter = new OrderedWriterClass(shreddedWriter);
      return tupleWriter;
    }
    
    public ReaderSource<AnchorText> orderedCombiner(Collection<TypeReader<AnchorText>> inputs, boolean closeOnExit) {
      ArrayList<ShreddedReader> shreddedReaders = new ArrayList();
      TypeReader<AnchorText> input;
      for(Iterator i = inputs.iterator(); i.hasNext(); ) {
        input = (TypeReader<AnchorText>) i.next();
        shreddedReaders.add( (ShreddedReader) input);
      }
      return new ShreddedCombiner(shreddedReaders, closeOnExit);
    }
    
    public AnchorText clone(AnchorText object) {
      AnchorText result = new AnchorText();
      if (object == null) return result;
      result.anchor = object.anchor;
      result.linkTo = object.linkTo;
      result.freq = object.freq;
      result.linkFrom = object.linkFrom;
      return result;
    }

    public Class<AnchorText> getOrderedClass() {
      return AnchorText.class;
    }

    public String[] getOrderSpec() {
      return new String[] { "+linkTo", "+linkFrom", "+anchor" };
    }
    
    public static String getSpecString() {
      return "+linkTo +linkFrom +anchor";
    }

    public static interface ShreddedSource extends Step {
    }
    
    /**
     * Three nested run openers, called outer to inner (linkTo, linkFrom, anchor), followed by
     * processTuple carrying just freq.
     */
    public static interface ShreddedProcessor extends Step {
      public void processLinkTo(String linkTo) throws IOException;
      public void processLinkFrom(String linkFrom) throws IOException;
      public void processAnchor(String anchor) throws IOException;
      public void processTuple(long freq) throws IOException;
      public void close() throws IOException;
    }

    
    public static class TupleShredder implements Processor {
      AnchorText last = null;
      public ShreddedProcessor processor;
    
      public TupleShredder(ShreddedProcessor processor) {
        this.processor = processor;
      }
    
      public AnchorText clone(AnchorText object) {
        AnchorText result = new AnchorText();
        if (object == null) return result;
        result.anchor = object.anchor;
        result.linkTo = object.linkTo;
        result.freq = object.freq;
        result.linkFrom = object.linkFrom;
        return result;
      }

      /**
       * A change at any level forces every lower level out as well. Example: (l,f,a) followed by
       * (m,f,a) gives processLinkTo(m), processLinkFrom(f) and processAnchor(a) before the freq.
       */
      public void process(AnchorText object) throws IOException {
        boolean wrote = false;
        if (last == null || Utility.compare(last.linkTo, object.linkTo) != 0 || wrote) { processor.processLinkTo(object.linkTo); wrote=true; }
        if (last == null || Utility.compare(last.linkFrom, object.linkFrom) != 0 || wrote) { processor.processLinkFrom(object.linkFrom); wrote=true; }
        if (last == null || Utility.compare(last.anchor, object.anchor) != 0 || wrote) { processor.processAnchor(object.anchor); wrote=true; }
        processor.processTuple(object.freq);
        last = object;
      }
      
      public Class<AnchorText> getInputClass() {
        return AnchorText.class;
      }
      
      public void close() throws IOException {
        processor.close();
      }
    }
    
    /**
     * Accumulates linkTo, linkFrom and anchor in last and emits a copy each time a freq arrives.
     */
    public static class TupleUnshredder implements ShreddedProcessor {
      AnchorText last = new AnchorText();
      public org.evtemex.tupleflow.Processor<AnchorText> processor;

      public TupleUnshredder(Processor processor) {
        this.processor = processor;
      }

      public TupleUnshredder(org.evtemex.tupleflow.Processor<AnchorText> processor) {
        this.processor = processor;
      }

      public AnchorText clone(AnchorText object) {
        AnchorText result = new AnchorText();
        if (object == null) return result;
        result.anchor = object.anchor;
        result.linkTo = object.linkTo;
        result.freq = object.freq;
        result.linkFrom = object.linkFrom;
        return result;
      }

      public void processLinkTo(String linkTo) throws IOException {
        last.linkTo = linkTo;
      }

      public void processLinkFrom(String linkFrom) throws IOException {
        last.linkFrom = linkFrom;
      }

      public void processAnchor(String anchor) throws IOException {
        last.anchor = anchor;
      }

      public void processTuple(long freq) throws IOException {
        last.freq = freq;
        processor.process(clone(last));
      }

      public void close() throws IOException {
        processor.close();
      }
    }

    /**
     * Filters repeats at each of the three levels. Forwarding a value re-arms every level below
     * it, so linkTo re-arms linkFrom and anchor, and linkFrom re-arms anchor.
     */
    public static class DuplicateEliminator implements ShreddedProcessor {
      public ShreddedProcessor processor;
      AnchorText last = new AnchorText();
      boolean linkToProcess = true;
      boolean linkFromProcess = true;
      boolean anchorProcess = true;

      public DuplicateEliminator() {
      }

      public DuplicateEliminator(ShreddedProcessor processor) {
        this.processor = processor;
      }

      public void setShreddedProcessor(ShreddedProcessor processor) {
        this.processor = processor;
      }

      public void processLinkTo(String linkTo) throws IOException {
        if (linkToProcess || Utility.compare(linkTo, last.linkTo) != 0) {
          last.linkTo = linkTo;
          processor.processLinkTo(linkTo);
          resetLinkFrom();
          linkToProcess = false;
        }
      }

      /**
       * A forwarded linkFrom re-arms anchor. For example, linkFrom f with anchor a, then linkFrom
       * g with anchor a, forwards the second a because it opens a run under g.
       */
      public void processLinkFrom(String linkFrom) throws IOException {
        if (linkFromProcess || Utility.compare(linkFrom, last.linkFrom) != 0) {
          last.linkFrom = linkFrom;
          processor.processLinkFrom(linkFrom);
          resetAnchor();
          linkFromProcess = false;
        }
      }

      public void processAnchor(String anchor) throws IOException {
        if (anchorProcess || Utility.compare(anchor, last.anchor) != 0) {
          last.anchor = anchor;
          processor.processAnchor(anchor);
          anchorProcess = false;
        }
      }

      /**
       * Re-arms this level and, through the chained calls, every level below it.
       */
      public void resetLinkTo() {
        linkToProcess = true;
        resetLinkFrom();
      }

      public void resetLinkFrom() {
        linkFromProcess = true;
        resetAnchor();
      }

      public void resetAnchor() {
        anchorProcess = true;
      }

      public void processTuple(long freq) throws IOException {
        processor.processTuple(freq);
      }

      public void close() throws IOException {
        processor.close();
      }
    }
    
    /**
     * Decodes three nested headers (linkTo, linkFrom, anchor), each a string and a record count,
     * followed by one freq long per record.
     */
    public static class ShreddedReader implements Step, Comparable<ShreddedReader>, TypeReader<AnchorText>, ShreddedSource {
      public ShreddedProcessor processor;
      ShreddedBuffer buffer;
      AnchorText last = new AnchorText();
      /**
       * End record numbers of the three open runs; all start at -1, so the first record reads
       * every header.
       */
      long updateLinkToCount = -1;
      long updateLinkFromCount = -1;
      long updateAnchorCount = -1;
      long tupleCount = 0;
      long bufferStartCount = 0;
      ArrayInput input;

      public ShreddedReader(ArrayInput input) {
        this.input = input;
        this.buffer = new ShreddedBuffer();
      }
      
      public ShreddedReader(ArrayInput input, int bufferSize) {
        this.input = input;
        this.buffer = new ShreddedBuffer(bufferSize);
      }
      
      /**
       * Orders readers by current linkTo, then linkFrom, then anchor, matching lessThan. Exhausted
       * buffers sort first.
       */
      final public int compareTo(ShreddedReader other) {
        ShreddedBuffer otherBuffer = other.getBuffer();

        if (buffer.isAtEnd() && otherBuffer.isAtEnd()) {
          return 0;
        } else if (buffer.isAtEnd()) {
          return -1;
        } else if (otherBuffer.isAtEnd()) {
          return 1;
        }

        int result = 0;
        result = Utility.compare(buffer.getLinkTo(), otherBuffer.getLinkTo());
        if(result != 0) { return result; }
        result = Utility.compare(buffer.getLinkFrom(), otherBuffer.getLinkFrom());
        if(result != 0) { return result; }
        result = Utility.compare(buffer.getAnchor(), otherBuffer.getAnchor());
        if(result != 0) { return result; }
        return result;
      }
              
      final public ShreddedBuffer getBuffer() {
        return buffer;
      }
      
      final public AnchorText read() throws IOException {
        AnchorText result;
        
        if (buffer.isAtEnd()) {
          fill();
          if (buffer.isAtEnd()) {
            return null;
          }
        }
        
        assert(!buffer.isAtEnd());
        result = new AnchorText();
        result.linkTo = buffer.getLinkTo();
        result.linkFrom = buffer.getLinkFrom();
        result.anchor = buffer.getAnchor();
        result.freq = buffer.getFreq();
          
        // After the record index advances, all three key indexes move onto the runs that contain
        // the new position.
        buffer.incrementTuple();
        buffer.autoIncrementLinkTo();
        buffer.autoIncrementLinkFrom();
        buffer.autoIncrementAnchor();
        
        return result;
      }
      
      /**
       * Refills the batch, re-seeding each of the three key runs that continue past the boundary
       * with its last value before decoding new records.
       */
      final public void fill() throws IOException {
        try {
          buffer.reset();

          if (tupleCount != 0) {
            if (updateLinkToCount - tupleCount > 0) {
              buffer.linkTos.add(last.linkTo);
              buffer.linkToTupleIdx.add((int) (updateLinkToCount - tupleCount));
            }
            if (updateLinkFromCount - tupleCount > 0) {
              buffer.linkFroms.add(last.linkFrom);
              buffer.linkFromTupleIdx.add((int) (updateLinkFromCount - tupleCount));
            }
            // The innermost run is carried like the outer ones. Each key's stored start entry is
            // never read as an end, so the carried runs behave as starting at position 0.
            if (updateAnchorCount - tupleCount > 0) {
              buffer.anchors.add(last.anchor);
              buffer.anchorTupleIdx.add((int) (updateAnchorCount - tupleCount));
            }
            bufferStartCount = tupleCount;
          }
          
          while (true) {
            if (buffer.isFull()) break;
            
            // Calling the innermost update is enough: it calls the middle one, which calls the
            // outer one, and each reads a header only when its own run has ended.
            updateAnchor();
            // Only freq is stored per record here; it must be read after the headers that precede
            // it in the stream.
            buffer.processTuple(input.readLong());
            tupleCount += 1;
          } 
        } catch (EOFException e) {
          // continue with whatever is in the buffer
        }
      }
      
      final public void updateLinkTo() throws IOException {
        if (updateLinkToCount > tupleCount) return;
         
        last.linkTo = input.readString();  
        updateLinkToCount = tupleCount + input.readInt();  
        buffer.processLinkTo(last.linkTo);
      }

      /**
       * Checks the outer linkTo before reading its own header, because a linkTo header precedes
       * the linkFrom header in the stream whenever both are due.
       */
      final public void updateLinkFrom() throws IOException {
        if (updateLinkFromCount > tupleCount) return;
         
        updateLinkTo();  
        last.linkFrom = input.readString();  
        updateLinkFromCount = tupleCount + input.readInt();  
        buffer.processLinkFrom(last.linkFrom);
      }

      /**
       * Trace for l,3; f,2; a,1; 4; b,1; 9; g,1; a,1; 2: record 0 reads l, f and a; record 1 reads
       * only b; record 2 reads g and a.
       */
      final public void updateAnchor() throws IOException {
        if (updateAnchorCount > tupleCount) return;
         
        updateLinkFrom();  
        last.anchor = input.readString();  
        updateAnchorCount = tupleCount + input.readInt();  
        buffer.processAnchor(last.anchor);
      }

      /**
       * Copies every batch to the processor with no bound and closes it at the end of the input.
       */
      public void run() throws IOException {
        while (true) {
          fill();
          if (buffer.isAtEnd()) {
            processor.close();
            return;
          } else {
            buffer.copyUntil(null, processor);
          } 
        }
      }

      public void setProcessor(Step processor) throws IncompatibleProcessorException {
        if (processor instanceof ShreddedProcessor) {
          this.processor = new DuplicateEliminator( (ShreddedProcessor) processor );
        } else if (processor instanceof Processor) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (Processor) processor) );
        } else if (processor instanceof org.evtemex.tupleflow.Processor ) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (org.evtemex.tupleflow.Processor<AnchorText>) processor) );
        } else {
          throw new IncompatibleProcessorException(processor.getClass().getName() + " is not supported by " + getClass().getName());
        }
      }

      public Class<AnchorText> getOutputClass() {
        return AnchorText.class;
      }
    }
    
    /**
     * Merges readers sorted by linkTo, linkFrom and anchor; the comparison descends a level only
     * when the upper levels are equal.
     */
    public static class ShreddedCombiner implements ReaderSource<AnchorText>, ShreddedSource {
      public ShreddedProcessor processor;
      Collection<ShreddedReader> readers;
      boolean closeOnExit = false;
      boolean uninitialized = true;
      PriorityQueue<ShreddedReader> queue = new PriorityQueue();

      public ShreddedCombiner(Collection<ShreddedReader> readers, boolean closeOnExit) {
        this.readers = readers;
        this.closeOnExit = closeOnExit;
      }

      public void setProcessor(Step processor) throws IncompatibleProcessorException {
        if (processor instanceof ShreddedProcessor) {
          this.processor = new DuplicateEliminator( (ShreddedProcessor) processor );
        } else if (processor instanceof Processor) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (Processor) processor) );
        } else if (processor instanceof org.evtemex.tupleflow.Processor ) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (org.evtemex.tupleflow.Processor<AnchorText>) processor) );
        } else {
          throw new IncompatibleProcessorException(processor.getClass().getName() + " is not supported by " + getClass().getName());
        }
      }

      public Class<AnchorText> getOutputClass() {
        return AnchorText.class;
      }

      public void initialize() throws IOException {
        Iterator<ShreddedReader> i = readers.iterator();
        while (i.hasNext()) {
          ShreddedReader reader = i.next();
          reader.fill();
          if (!reader.getBuffer().isAtEnd()) {
            queue.add(reader);
          }
        }
        uninitialized = false;
      }

      /**
       * Each turn copies from the top reader until its keys, compared level by level, would sort
       * after the runner-up's current keys.
       */
      public void run() throws IOException {
        initialize();

        while (queue.size() > 0) {
          ShreddedReader top = queue.poll();
          ShreddedReader nextTop = null;
          ShreddedBuffer topBuffer;
          assert(!top.getBuffer().isAtEnd());

          if (queue.size() > 0) {
            topBuffer = queue.peek().getBuffer();
            assert(!topBuffer.isAtEnd());
          } else {
            topBuffer = null;
          }

          top.getBuffer().copyUntil(topBuffer, processor);
          if (top.getBuffer().isAtEnd()) {
            top.fill();
          }

          if (!top.getBuffer().isAtEnd()) {
            queue.add(top);
          }
        }
        
        if (closeOnExit) {
          processor.close();
        }
      }

      /**
       * Returns one record at a time from the reader whose current three keys sort lowest,
       * refilling its batch before re-queueing it.
       */
      public AnchorText read() throws IOException {
        if (uninitialized) {
          initialize();
        }

        AnchorText result = null;
        
        while (queue.size() > 0) {
          ShreddedReader top = queue.poll();
          result = top.read();
          
          if (result == null) {
            continue;

          } else {
            if (top.getBuffer().isAtEnd()) {
              top.fill();
            }
            queue.offer(top);
            break;
          }
        }
        
        return result;
      }
    }
    
    /**
     * Writes three levels of nested runs followed by one freq per record. Example: (l,f,a,4),
     * (l,f,b,9), (l,g,a,2) become l,3; f,2; a,1; 4; b,1; 9; g,1; a,1; 2.
     */
    public static class ShreddedWriter implements ShreddedProcessor {
      ArrayOutput output;
      ShreddedBuffer buffer = new ShreddedBuffer();
      String lastLinkTo;
      String lastLinkFrom;
      String lastAnchor;
      boolean lastFlush = false;

      public ShreddedWriter(ArrayOutput output) {
        this.output = output;
      }

      public void close() throws IOException {
        flush();
      }

      public void processLinkTo(String linkTo) {
        lastLinkTo = linkTo;
        buffer.processLinkTo(linkTo);
      }

      public void processLinkFrom(String linkFrom) {
        lastLinkFrom = linkFrom;
        buffer.processLinkFrom(linkFrom);
      }

      public void processAnchor(String anchor) {
        lastAnchor = anchor;
        buffer.processAnchor(anchor);
      }

      /**
       * After a flush, each of the three key lists that is still empty gets the last announced
       * value, so the new batch opens with all three headers.
       */
      final public void processTuple(long freq) throws IOException {
        if (lastFlush) {
          if (buffer.linkTos.size() == 0) {
            buffer.processLinkTo(lastLinkTo);
          }
          if (buffer.linkFroms.size() == 0) {
            buffer.processLinkFrom(lastLinkFrom);
          }
          if (buffer.anchors.size() == 0) {
            buffer.processAnchor(lastAnchor);
          }
          lastFlush = false;
        }
        buffer.processTuple(freq);
        if (buffer.isFull()) {
          flush();
        }
      }

      /**
       * Writes only freq per record; all other fields are carried by the headers.
       */
      final public void flushTuples(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          output.writeLong(buffer.getFreq());

          buffer.incrementTuple();
        }
      }

      /**
       * Outermost level: for each linkTo run, writes the value and run length, then its linkFrom
       * runs, which must end exactly at the linkTo run's end.
       */
      final public void flushLinkTo(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          int blockEnd = buffer.getLinkToEndIndex();
          int length = blockEnd - buffer.getReadIndex();

          output.writeString(buffer.getLinkTo());

          output.writeInt(length);
          buffer.incrementLinkTo();
          
          flushLinkFrom(blockEnd);
          assert(blockEnd == buffer.getReadIndex());
        }
      }

      /**
       * Middle level: for each linkFrom run within endIndex, writes the value and length, then the
       * anchor runs inside it.
       */
      final public void flushLinkFrom(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          int blockEnd = buffer.getLinkFromEndIndex();
          int length = blockEnd - buffer.getReadIndex();

          output.writeString(buffer.getLinkFrom());

          output.writeInt(length);
          buffer.incrementLinkFrom();
          
          flushAnchor(blockEnd);
          assert(blockEnd == buffer.getReadIndex());
        }
      }

      /**
       * Innermost level: for each anchor run, writes the value and length, then that run's freq
       * values.
       */
      final public void flushAnchor(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          int blockEnd = buffer.getAnchorEndIndex();
          int length = blockEnd - buffer.getReadIndex();

          output.writeString(buffer.getAnchor());

          output.writeInt(length);
          buffer.incrementAnchor();
          
          flushTuples(blockEnd);
          assert(blockEnd == buffer.getReadIndex());
        }
      }

      /**
       * Starts the write at the outermost key, linkTo, and resets the buffer afterwards.
       */
      public void flush() throws IOException {
        flushLinkTo(buffer.getWriteIndex());
        buffer.reset();
        lastFlush = true;
      }

    }

    /**
     * Batch with three run-grouped keys, each with value, start and read-index bookkeeping; freq
     * is the only per-record array.
     */
    public static class ShreddedBuffer {
      ArrayList<String> linkTos = new ArrayList();
      ArrayList<String> linkFroms = new ArrayList();
      ArrayList<String> anchors = new ArrayList();
      ArrayList<Integer> linkToTupleIdx = new ArrayList();
      ArrayList<Integer> linkFromTupleIdx = new ArrayList();
      ArrayList<Integer> anchorTupleIdx = new ArrayList();
      int linkToReadIdx = 0;
      int linkFromReadIdx = 0;
      int anchorReadIdx = 0;

      long freqs[];

      int writeTupleIndex = 0;
      int readTupleIndex = 0;
      int batchSize;
              
      public ShreddedBuffer(int batchSize) {
        this.batchSize = batchSize;
        this.freqs = new long[batchSize];
      }

      public ShreddedBuffer() {
        this(10000);
      }

      public void processLinkTo(String linkTo) {
        linkTos.add(linkTo);
        linkToTupleIdx.add(writeTupleIndex);
      }

      public void processLinkFrom(String linkFrom) {
        linkFroms.add(linkFrom);
        linkFromTupleIdx.add(writeTupleIndex);
      }

      public void processAnchor(String anchor) {
        anchors.add(anchor);
        anchorTupleIdx.add(writeTupleIndex);
      }

      /**
       * Requires at least one value for each of the three keys in this batch before the first
       * record, as the asserts check.
       */
      public void processTuple(long freq) {
        assert(linkTos.size() > 0);
        assert(linkFroms.size() > 0);
        assert(anchors.size() > 0);
        freqs[writeTupleIndex] = freq;
        writeTupleIndex += 1;
      }
      
      public void resetData() {
        linkTos.clear();
        linkFroms.clear();
        anchors.clear();
        linkToTupleIdx.clear();
        linkFromTupleIdx.clear();
        anchorTupleIdx.clear();
        writeTupleIndex = 0;
      }
      
      public void resetRead() {
        readTupleIndex = 0;
        linkToReadIdx = 0;
        linkFromReadIdx = 0;
        anchorReadIdx = 0;
      }
      
      public void reset() {
        resetData();
        resetRead();
      }

      public boolean isFull() {
        return (writeTupleIndex >= batchSize);
      }
      
      public boolean isEmpty() {
        return (writeTupleIndex == 0);
      }
      
      public boolean isAtEnd() {
        return (readTupleIndex >= writeTupleIndex);
      }
      
      public void incrementLinkTo() {
        linkToReadIdx += 1;
      }

      /**
       * Advances each key index independently. Because runs nest, an outer boundary is always also
       * an inner one, so all three stay consistent.
       */
      public void autoIncrementLinkTo() {
        while (readTupleIndex >= getLinkToEndIndex() && readTupleIndex < writeTupleIndex) {
          linkToReadIdx += 1;
        }
      }
      
      public void incrementLinkFrom() {
        linkFromReadIdx += 1;
      }

      public void autoIncrementLinkFrom() {
        while (readTupleIndex >= getLinkFromEndIndex() && readTupleIndex < writeTupleIndex) {
          linkFromReadIdx += 1;
        }
      }
      
      public void incrementAnchor() {
        anchorReadIdx += 1;
      }

      public void autoIncrementAnchor() {
        while (readTupleIndex >= getAnchorEndIndex() && readTupleIndex < writeTupleIndex) {
          anchorReadIdx += 1;
        }
      }
      
      public void incrementTuple() {
        readTupleIndex += 1;
      }
      
      public int getLinkToEndIndex() {
        if (linkToReadIdx + 1 >= linkToTupleIdx.size()) {
          return writeTupleIndex;
        } else {
          return linkToTupleIdx.get(linkToReadIdx + 1);
        }
      }
      
      /**
       * End of the current linkFrom run: the next recorded linkFrom start, or writeTupleIndex.
       */
      public int getLinkFromEndIndex() {
        if (linkFromReadIdx + 1 >= linkFromTupleIdx.size()) {
          return writeTupleIndex;
        } else {
          return linkFromTupleIdx.get(linkFromReadIdx + 1);
        }
      }
      
      public int getAnchorEndIndex() {
        if (anchorReadIdx + 1 >= anchorTupleIdx.size()) {
          return writeTupleIndex;
        } else {
          return anchorTupleIdx.get(anchorReadIdx + 1);
        }
      }
      
      public int getReadIndex() {
        return readTupleIndex;
      }
      
      public int getWriteIndex() {
        return writeTupleIndex;
      }
      
      public String getLinkTo() {
        assert(readTupleIndex < writeTupleIndex);
        assert(linkToReadIdx < linkTos.size());
        return linkTos.get(linkToReadIdx);
      }
      
      public String getLinkFrom() {
        assert(readTupleIndex < writeTupleIndex);
        assert(linkFromReadIdx < linkFroms.size());
        return linkFroms.get(linkFromReadIdx);
      }
      
      public String getAnchor() {
        assert(readTupleIndex < writeTupleIndex);
        assert(anchorReadIdx < anchors.size());
        return anchors.get(anchorReadIdx);
      }
      
      public long getFreq() {
        assert(readTupleIndex < writeTupleIndex);
        return freqs[readTupleIndex];
      }

      /**
       * Emits the freq of each record up to endIndex, with no key callbacks.
       */
      public void copyTuples(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processTuple(getFreq());
          incrementTuple();
        }
      }

      /**
       * Outermost bulk copy: announces each linkTo and copies its linkFrom runs, which in turn
       * copy their anchor runs.
       */
      public void copyUntilIndexLinkTo(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processLinkTo( getLinkTo() );
          assert(getLinkToEndIndex() <= endIndex);
          copyUntilIndexLinkFrom(getLinkToEndIndex(), processor);
          incrementLinkTo();
        }
      }

      /**
       * Announces each linkFrom run within endIndex and copies its anchor runs; the runs must nest
       * within the bound, as the assert checks.
       */
      public void copyUntilIndexLinkFrom(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processLinkFrom( getLinkFrom() );
          assert(getLinkFromEndIndex() <= endIndex);
          copyUntilIndexAnchor(getLinkFromEndIndex(), processor);
          incrementLinkFrom();
        }
      }

      public void copyUntilIndexAnchor(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processAnchor( getAnchor() );
          assert(getAnchorEndIndex() <= endIndex);
          copyTuples(getAnchorEndIndex(), processor);
          incrementAnchor();
        }
      }

      /**
       * Merge step at the top level. A smaller linkTo is copied whole, an equal one descends to
       * linkFrom, and a greater one ends this turn.
       */
      public void copyUntilLinkTo(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        while (!isAtEnd()) {
          if (buffer != null) {
            assert(!buffer.isAtEnd());
            int compare = (Utility.compare(getLinkTo(), buffer.getLinkTo()));
            if (compare > 0) {
              return;
            } else {
              processor.processLinkTo(getLinkTo());
            }

            if (compare < 0) {
              copyUntilIndexLinkFrom(getLinkToEndIndex(), processor);
            } else if (compare == 0) {
              // Copies the linkFrom runs that fit before the bound; autoIncrementLinkTo then moves
              // on if this linkTo was used up, and the turn ends.
              copyUntilLinkFrom(buffer, processor);
              autoIncrementLinkTo();
              return;
            } 
          } else {
            processor.processLinkTo(getLinkTo());
            copyUntilIndexLinkFrom( getLinkToEndIndex(), processor);
          }

          incrementLinkTo();
        }
      }

      /**
       * Middle merge level for an equal linkTo. A smaller linkFrom is copied whole, an equal one
       * descends to anchor, and a greater one returns.
       */
      public void copyUntilLinkFrom(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        while (!isAtEnd()) {
          if (buffer != null) {
            assert(!buffer.isAtEnd());
            int compare = (Utility.compare(getLinkFrom(), buffer.getLinkFrom()));
            if (compare > 0) {
              return;
            } else {
              processor.processLinkFrom(getLinkFrom());
            }

            if (compare < 0) {
              copyUntilIndexAnchor(getLinkFromEndIndex(), processor);
            } else if (compare == 0) {
              // autoIncrementLinkFrom moves on only if the anchor step consumed the whole linkFrom
              // run; otherwise the rest stays for a later turn.
              copyUntilAnchor(buffer, processor);
              autoIncrementLinkFrom();
              return;
            } 
          } else {
            processor.processLinkFrom(getLinkFrom());
            copyUntilIndexAnchor( getLinkFromEndIndex(), processor);
          }

          incrementLinkFrom();
          // Stops at the end of the current linkTo run, so the next linkTo's linkFrom values are
          // never compared against the bound.
          if (getLinkToEndIndex() <= readTupleIndex) {
            // already advanced.
            break;
          }
        }
      }

      /**
       * Innermost merge level, reached only when linkTo and linkFrom equal the bound's. Each
       * anchor run not after the bound's anchor, equal ones included, is copied with its freq
       * values.
       */
      public void copyUntilAnchor(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        while (!isAtEnd()) {
          if (buffer != null) {
            assert(!buffer.isAtEnd());
            int compare = (Utility.compare(getAnchor(), buffer.getAnchor()));
            if (compare > 0) {
              return;
            } else {
              processor.processAnchor(getAnchor());
            }

            copyTuples(getAnchorEndIndex(), processor);
          } else {
            processor.processAnchor(getAnchor());
            copyTuples(getAnchorEndIndex(),processor);
          }

          incrementAnchor();
          // Stops at the end of the current linkFrom run, so anchors of the next linkFrom are left
          // for the levels above.
          if (getLinkFromEndIndex() <= readTupleIndex) {
            // already advanced.
            break;
          }
        }
      }

      public void copyUntil(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        copyUntilLinkTo(buffer, processor);
      }
    }

    /**
     * Announces linkTo, linkFrom and anchor only on change, each change forcing the levels below,
     * then writes the freq.
     */
    public static class OrderedWriterClass extends OrderedWriter<AnchorText> {
      AnchorText last = null;
      ShreddedWriter shreddedWriter = null;

      public OrderedWriterClass(ShreddedWriter shreddedWriter) {
        this.shreddedWriter = shreddedWriter;
      }

      public void process(AnchorText object) throws IOException {
        boolean processAll = false;
        if (processAll || last == null || 0 != Utility.compare(object.linkTo, last.linkTo)) { processAll = true; shreddedWriter.processLinkTo(object.linkTo); }
        if (processAll || last == null || 0 != Utility.compare(object.linkFrom, last.linkFrom)) { processAll = true; shreddedWriter.processLinkFrom(object.linkFrom); }
        if (processAll || last == null || 0 != Utility.compare(object.anchor, last.anchor)) { processAll = true; shreddedWriter.processAnchor(object.anchor); }
        shreddedWriter.processTuple(object.freq);
        last = object;
      }

      public void close() throws IOException {
        shreddedWriter.close();
      }

      public Class<AnchorText> getInputClass() {
        return AnchorText.class;
      }
    }
  }
  
  /**
   * Sorts by linkTo alone. In the shredded form, each linkTo is written once per run, followed by
   * each record's anchor, freq and linkFrom.
   */
  public static class LinkToOrder implements Order<AnchorText> {
    /**
     * Hashes only linkTo, which is all that lessThan compares.
     */
    public int hash(AnchorText object) {
      int h = 0;
      h += Utility.hash(object.linkTo);
      return h;
    }
    
    public Comparator<AnchorText> greaterThan() {
      return new Comparator<AnchorText>() {
        public int compare(AnchorText one, AnchorText two) {
          int result = 0;
          result = Utility.compare(one.linkTo, two.linkTo);
          if(result != 0) { return -result; }
          return -result;
        }
      };
    }

    /**
     * Ascending linkTo; records with equal linkTo compare as 0 whatever their anchors and freqs.
     */
    public Comparator<AnchorText> lessThan() {
      return new Comparator<AnchorText>() {
        public int compare(AnchorText one, AnchorText two) {
          int result = 0;
          result = Utility.compare(one.linkTo, two.linkTo);
          if(result != 0) { return result; }
          return result;
        }
      };
    }

    public TypeReader<AnchorText> orderedReader(ArrayInput input) {
      return new ShreddedReader(input);
    }
    
    public TypeReader<AnchorText> orderedReader(ArrayInput input, int bufferSize) {
      return new ShreddedReader(input, bufferSize);
    }

    public OrderedWriter<AnchorText> orderedWriter(ArrayOutput output) {
      ShreddedWriter shreddedWriter = new ShreddedWriter(output);
      OrderedWriterClass tupleWriter = new OrderedWriterClass(shreddedWriter);
      return tupleWriter;
    }
    
    public ReaderSource<AnchorText> orderedCombiner(Collection<TypeReader<AnchorText>> inputs, boolean closeOnExit) {
      ArrayList<ShreddedReader> shreddedReaders = new ArrayList();
      TypeReader<AnchorText> input;
      for(Iterator i = inputs.iterator(); i.hasNext(); ) {
        input = (TypeReader<AnchorText>) i.next();
        shreddedReaders.add( (ShreddedReader) input);
      }
      return new ShreddedCombiner(shreddedReaders, closeOnExit);
    }
    
    public AnchorText clone(AnchorText object) {
      AnchorText result = new AnchorText();
      if (object == null) return result;
      result.anchor = object.anchor;
      result.linkTo = object.linkTo;
      result.freq = object.freq;
      result.linkFrom = object.linkFrom;
      return result;
    }

    public Class<AnchorText> getOrderedClass() {
      return AnchorText.class;
    }

    public String[] getOrderSpec() {
      return new String[] { "+linkTo" };
    }
    
    public static String getSpecString() {
      return "+linkTo";
    }

    public static interface ShreddedSource extends Step {
    }
    
    /**
     * processLinkTo opens a run, and processTuple carries anchor, freq and linkFrom for each
     * record in it.
     */
    public static interface ShreddedProcessor extends Step {
      public void processLinkTo(String linkTo) throws IOException;
      public void processTuple(String anchor, long freq, String linkFrom) throws IOException;
      public void close() throws IOException;
    }

    
    public static class TupleShredder implements Processor {
      AnchorText last = null;
      public ShreddedProcessor processor;
    
      public TupleShredder(ShreddedProcessor processor) {
        this.processor = processor;
      }
    
      public AnchorText clone(AnchorText object) {
        AnchorText result = new AnchorText();
        if (object == null) return result;
        result.anchor = object.anchor;
        result.linkTo = object.linkTo;
        result.freq = object.freq;
        result.linkFrom = object.linkFrom;
        return result;
      }

      /**
       * A processLinkTo is sent only for the first record or a changed linkTo; every record then
       * produces one processTuple.
       */
      public void process(AnchorText object) throws IOException {
        boolean wrote = false;
        if (last == null || Utility.compare(last.linkTo, object.linkTo) != 0 || wrote) { processor.processLinkTo(object.linkTo); wrote=true; }
        processor.processTuple(object.anchor, object.freq, object.linkFrom);
        last = object;
      }
      
      public Class<AnchorText> getInputClass() {
        return AnchorText.class;
      }
      
      public void close() throws IOException {
        processor.close();
      }
    }
    
    /**
     * Keeps the current linkTo in last and emits a fresh copy filled with each record's anchor,
     * freq and linkFrom.
     */
    public static class TupleUnshredder implements ShreddedProcessor {
      AnchorText last = new AnchorText();
      public org.evtemex.tupleflow.Processor<AnchorText> processor;

      public TupleUnshredder(Processor processor) {
        this.processor = processor;
      }

      public TupleUnshredder(org.evtemex.tupleflow.Processor<AnchorText> processor) {
        this.processor = processor;
      }

      public AnchorText clone(AnchorText object) {
        AnchorText result = new AnchorText();
        if (object == null) return result;
        result.anchor = object.anchor;
        result.linkTo = object.linkTo;
        result.freq = object.freq;
        result.linkFrom = object.linkFrom;
        return result;
      }

      public void processLinkTo(String linkTo) throws IOException {
        last.linkTo = linkTo;
      }

      public void processTuple(String anchor, long freq, String linkFrom) throws IOException {
        last.anchor = anchor;
        last.freq = freq;
        last.linkFrom = linkFrom;
        processor.process(clone(last));
      }

      public void close() throws IOException {
        processor.close();
      }
    }

    /**
     * One key level: the first linkTo always passes, and later ones pass only when they differ
     * from the last forwarded value.
     */
    public static class DuplicateEliminator implements ShreddedProcessor {
      public ShreddedProcessor processor;
      AnchorText last = new AnchorText();
      boolean linkToProcess = true;

      public DuplicateEliminator() {
      }

      public DuplicateEliminator(ShreddedProcessor processor) {
        this.processor = processor;
      }

      public void setShreddedProcessor(ShreddedProcessor processor) {
        this.processor = processor;
      }

      public void processLinkTo(String linkTo) throws IOException {
        if (linkToProcess || Utility.compare(linkTo, last.linkTo) != 0) {
          last.linkTo = linkTo;
          processor.processLinkTo(linkTo);
          linkToProcess = false;
        }
      }

      public void resetLinkTo() {
        linkToProcess = true;
      }

      public void processTuple(String anchor, long freq, String linkFrom) throws IOException {
        processor.processTuple(anchor, freq, linkFrom);
      }

      public void close() throws IOException {
        processor.close();
      }
    }
    
    /**
     * Decodes linkTo headers, each a string and a record count, followed by anchor, freq and
     * linkFrom for each record.
     */
    public static class ShreddedReader implements Step, Comparable<ShreddedReader>, TypeReader<AnchorText>, ShreddedSource {
      public ShreddedProcessor processor;
      ShreddedBuffer buffer;
      AnchorText last = new AnchorText();
      long updateLinkToCount = -1;
      long tupleCount = 0;
      long bufferStartCount = 0;
      ArrayInput input;

      public ShreddedReader(ArrayInput input) {
        this.input = input;
        this.buffer = new ShreddedBuffer();
      }
      
      public ShreddedReader(ArrayInput input, int bufferSize) {
        this.input = input;
        this.buffer = new ShreddedBuffer(bufferSize);
      }
      
      /**
       * Compares readers by current linkTo only; among readers with equal linkTo the queue order
       * is not fixed.
       */
      final public int compareTo(ShreddedReader other) {
        ShreddedBuffer otherBuffer = other.getBuffer();

        if (buffer.isAtEnd() && otherBuffer.isAtEnd()) {
          return 0;
        } else if (buffer.isAtEnd()) {
          return -1;
        } else if (otherBuffer.isAtEnd()) {
          return 1;
        }

        int result = 0;
        result = Utility.compare(buffer.getLinkTo(), otherBuffer.getLinkTo());
        if(result != 0) { return result; }
        return result;
      }
              
      final public ShreddedBuffer getBuffer() {
        return buffer;
      }
      
      final public AnchorText read() throws IOException {
        AnchorText result;
        
        if (buffer.isAtEnd()) {
          fill();
          if (buffer.isAtEnd()) {
            return null;
          }
        }
        
        assert(!buffer.isAtEnd());
        result = new AnchorText();
        result.linkTo = buffer.getLinkTo();
        result.anchor = buffer.getAnchor();
        result.freq = buffer.getFreq();
        result.linkFrom = buffer.getLinkFrom();
          
        buffer.incrementTuple();
        buffer.autoIncrementLinkTo();
        
        return result;
      }
      
      /**
       * Refills the batch and re-seeds the open linkTo run when it continues past the boundary.
       */
      final public void fill() throws IOException {
        try {
          buffer.reset();

          if (tupleCount != 0) {
            if (updateLinkToCount - tupleCount > 0) {
              buffer.linkTos.add(last.linkTo);
              buffer.linkToTupleIdx.add((int) (updateLinkToCount - tupleCount));
            }
            bufferStartCount = tupleCount;
          }
          
          while (true) {
            if (buffer.isFull()) break;
            
            updateLinkTo();
            // Reads anchor, freq and linkFrom left to right, the same order as
            // ShreddedWriter.flushTuples writes them.
            buffer.processTuple(input.readString(), input.readLong(), input.readString());
            tupleCount += 1;
          } 
        } catch (EOFException e) {
          // continue with whatever is in the buffer
        }
      }
      
      /**
       * Reads a linkTo header only once the open run is used up; its count sets where the next
       * header is due.
       */
      final public void updateLinkTo() throws IOException {
        if (updateLinkToCount > tupleCount) return;
         
        last.linkTo = input.readString();  
        updateLinkToCount = tupleCount + input.readInt();  
        buffer.processLinkTo(last.linkTo);
      }

      public void run() throws IOException {
        while (true) {
          fill();
          if (buffer.isAtEnd()) {
            processor.close();
            return;
          } else {
            buffer.copyUntil(null, processor);
          } 
        }
      }

      public void setProcessor(Step processor) throws IncompatibleProcessorException {
        if (processor instanceof ShreddedProcessor) {
          this.processor = new DuplicateEliminator( (ShreddedProcessor) processor );
        } else if (processor instanceof Processor) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (Processor) processor) );
        } else if (processor instanceof org.evtemex.tupleflow.Processor ) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (org.evtemex.tupleflow.Processor<AnchorText>) processor) );
        } else {
          throw new IncompatibleProcessorException(processor.getClass().getName() + " is not supported by " + getClass().getName());
        }
      }

      public Class<AnchorText> getOutputClass() {
        return AnchorText.class;
      }
    }
    
    /**
     * Merges linkTo-sorted readers. Whole runs are copied at a time, so equal linkTo values from
     * several inputs follow one another under one announcement.
     */
    public static class ShreddedCombiner implements ReaderSource<AnchorText>, ShreddedSource {
      public ShreddedProcessor processor;
      Collection<ShreddedReader> readers;
      boolean closeOnExit = false;
      boolean uninitialized = true;
      PriorityQueue<ShreddedReader> queue = new PriorityQueue();

      public ShreddedCombiner(Collection<ShreddedReader> readers, boolean closeOnExit) {
        this.readers = readers;
        this.closeOnExit = closeOnExit;
      }

      public void setProcessor(Step processor) throws IncompatibleProcessorException {
        if (processor instanceof ShreddedProcessor) {
          this.processor = new DuplicateEliminator( (ShreddedProcessor) processor );
        } else if (processor instanceof Processor) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (Processor) processor) );
        } else if (processor instanceof org.evtemex.tupleflow.Processor ) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (org.evtemex.tupleflow.Processor<AnchorText>) processor) );
        } else {
          throw new IncompatibleProcessorException(processor.getClass().getName() + " is not supported by " + getClass().getName());
        }
      }

      public Class<AnchorText> getOutputClass() {
        return AnchorText.class;
      }

      public void initialize() throws IOException {
        Iterator<ShreddedReader> i = readers.iterator();
        while (i.hasNext()) {
          ShreddedReader reader = i.next();
          reader.fill();
          if (!reader.getBuffer().isAtEnd()) {
            queue.add(reader);
          }
        }
        uninitialized = false;
      }

      /**
       * Each turn copies linkTo runs from the top reader while they do not sort after the
       * runner-up's linkTo.
       */
      public void run() throws IOException {
        initialize();

        while (queue.size() > 0) {
          ShreddedReader top = queue.poll();
          ShreddedReader nextTop = null;
          ShreddedBuffer topBuffer;
          assert(!top.getBuffer().isAtEnd());

          if (queue.size() > 0) {
            topBuffer = queue.peek().getBuffer();
            assert(!topBuffer.isAtEnd());
          } else {
            topBuffer = null;
          }

          top.getBuffer().copyUntil(topBuffer, processor);
          if (top.getBuffer().isAtEnd()) {
            top.fill();
          }

          if (!top.getBuffer().isAtEnd()) {
            queue.add(top);
          }
        }
        
        if (closeOnExit) {
          processor.close();
        }
      }

      /**
       * Returns the next record from the reader with the smallest current linkTo, refilling and
       * re-queueing that reader afterwards.
       */
      public AnchorText read() throws IOException {
        if (uninitialized) {
          initialize();
        }

        AnchorText result = null;
        
        while (queue.size() > 0) {
          ShreddedReader top = queue.poll();
          result = top.read();
          
          if (result == null) {
            continue;

          } else {
            if (top.getBuffer().isAtEnd()) {
              top.fill();
            }
            queue.offer(top);
            break;
          }
        }
        
        return result;
      }
    }
    
    /**
     * Writes linkTo runs: value and count, then anchor, freq and linkFrom per record. Example:
     * (x,a,1,f) and (x,b,2,g) become x,2; a,1,f; b,2,g.
     */
    public static class ShreddedWriter implements ShreddedProcessor {
      ArrayOutput output;
      ShreddedBuffer buffer = new ShreddedBuffer();
      String lastLinkTo;
      boolean lastFlush = false;

      public ShreddedWriter(ArrayOutput output) {
        this.output = output;
      }

      public void close() throws IOException {
        flush();
      }

      public void processLinkTo(String linkTo) {
        lastLinkTo = linkTo;
        buffer.processLinkTo(linkTo);
      }

      /**
       * After a flush, the last linkTo is re-added if none was announced since, so the new batch
       * starts with a header.
       */
      final public void processTuple(String anchor, long freq, String linkFrom) throws IOException {
        if (lastFlush) {
          if (buffer.linkTos.size() == 0) {
            buffer.processLinkTo(lastLinkTo);
          }
          lastFlush = false;
        }
        buffer.processTuple(anchor, freq, linkFrom);
        if (buffer.isFull()) {
          flush();
        }
      }

      /**
       * Writes each record's anchor, freq and linkFrom, matching the reader's read order.
       */
      final public void flushTuples(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          output.writeString(buffer.getAnchor());
          output.writeLong(buffer.getFreq());
          output.writeString(buffer.getLinkFrom());

          buffer.incrementTuple();
        }
      }

      /**
       * For each linkTo run up to endIndex, writes the value and the count of records until the
       * next linkTo start, then those records.
       */
      final public void flushLinkTo(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          int blockEnd = buffer.getLinkToEndIndex();
          int length = blockEnd - buffer.getReadIndex();

          output.writeString(buffer.getLinkTo());

          output.writeInt(length);
          buffer.incrementLinkTo();
          
          flushTuples(blockEnd);
          assert(blockEnd == buffer.getReadIndex());
        }
      }

      public void flush() throws IOException {
        flushLinkTo(buffer.getWriteIndex());
        buffer.reset();
        lastFlush = true;
      }

    }

    /**
     * Batch with one run-grouped key, linkTo; anchor, freq and linkFrom are per-record arrays
     * sized to batchSize.
     */
    public static class ShreddedBuffer {
      ArrayList<String> linkTos = new ArrayList();
      ArrayList<Integer> linkToTupleIdx = new ArrayList();
      int linkToReadIdx = 0;

      String anchors[];

      long freqs[];

      String linkFroms[];

      int writeTupleIndex = 0;
      int readTupleIndex = 0;
      int batchSize;
              
      public ShreddedBuffer(int batchSize) {
        this.batchSize = batchSize;
        this.anchors = new String[batchSize];
        this.freqs = new long[batchSize];
        this.linkFroms = new String[batchSize];
      }

      public ShreddedBuffer() {
        this(10000);
      }

      public void processLinkTo(String linkTo) {
        linkTos.add(linkTo);
        linkToTupleIdx.add(writeTupleIndex);
      }

      /**
       * Needs a linkTo announced in this batch before the first record, as the assert checks.
       */
      public void processTuple(String anchor, long freq, String linkFrom) {
        assert(linkTos.size() > 0);
        anchors[writeTupleIndex] = anchor;
        freqs[writeTupleIndex] = freq;
        linkFroms[writeTupleIndex] = linkFrom;
        writeTupleIndex += 1;
      }
      
      public void resetData() {
        linkTos.clear();
        linkToTupleIdx.clear();
        writeTupleIndex = 0;
      }
      
      public void resetRead() {
        readTupleIndex = 0;
        linkToReadIdx = 0;
      }
      
      public void reset() {
        resetData();
        resetRead();
      }

      public boolean isFull() {
        return (writeTupleIndex >= batchSize);
      }
      
      public boolean isEmpty() {
        return (writeTupleIndex == 0);
      }
      
      public boolean isAtEnd() {
        return (readTupleIndex >= writeTupleIndex);
      }
      
      public void incrementLinkTo() {
        linkToReadIdx += 1;
      }

      public void autoIncrementLinkTo() {
        while (readTupleIndex >= getLinkToEndIndex() && readTupleIndex < writeTupleIndex) {
          linkToReadIdx += 1;
        }
      }
      
      public void incrementTuple() {
        readTupleIndex += 1;
      }
      
      /**
       * End of the current linkTo run: the start of the next one, or writeTupleIndex for the last
       * run.
       */
      public int getLinkToEndIndex() {
        if (linkToReadIdx + 1 >= linkToTupleIdx.size()) {
          return writeTupleIndex;
        } else {
          return linkToTupleIdx.get(linkToReadIdx + 1);
        }
      }
      
      public int getReadIndex() {
        return readTupleIndex;
      }
      
      public int getWriteIndex() {
        return writeTupleIndex;
      }
      
      public String getLinkTo() {
        assert(readTupleIndex < writeTupleIndex);
        assert(linkToReadIdx < linkTos.size());
        return linkTos.get(linkToReadIdx);
      }
      
      public String getAnchor() {
        assert(readTupleIndex < writeTupleIndex);
        return anchors[readTupleIndex];
      }
      
      public long getFreq() {
        assert(readTupleIndex < writeTupleIndex);
        return freqs[readTupleIndex];
      }

      public String getLinkFrom() {
        assert(readTupleIndex < writeTupleIndex);
        return linkFroms[readTupleIndex];
      }

      /**
       * Forwards anchor, freq and linkFrom of each record up to endIndex.
       */
      public void copyTuples(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processTuple(getAnchor(), getFreq(), getLinkFrom());
          incrementTuple();
        }
      }

      public void copyUntilIndexLinkTo(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processLinkTo( getLinkTo() );
          assert(getLinkToEndIndex() <= endIndex);
          copyTuples(getLinkToEndIndex(), processor);
          incrementLinkTo();
        }
      }

      /**
       * Copies each linkTo run whose value does not sort after the bound's, ties included, moving
       * on run by run until a greater one is met or the batch is drained.
       */
      public void copyUntilLinkTo(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        while (!isAtEnd()) {
          if (buffer != null) {
            assert(!buffer.isAtEnd());
            if (Utility.compare(getLinkTo(), buffer.getLinkTo()) > 0) {
              return;
            } else {
              processor.processLinkTo(getLinkTo());
            }

            copyTuples(getLinkToEndIndex(), processor);
          } else {
            processor.processLinkTo(getLinkTo());
            copyTuples(getLinkToEndIndex(),processor);
          }

          incrementLinkTo();
        }
      }

      public void copyUntil(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        copyUntilLinkTo(buffer, processor);
      }
    }

    /**
     * Announces linkTo only when it changes and passes anchor, freq and linkFrom for every record.
     */
    public static class OrderedWriterClass extends OrderedWriter<AnchorText> {
      AnchorText last = null;
      ShreddedWriter shreddedWriter = null;

      public OrderedWriterClass(ShreddedWriter shreddedWriter) {
        this.shreddedWriter = shreddedWriter;
      }

      public void process(AnchorText object) throws IOException {
        boolean processAll = false;
        if (processAll || last == null || 0 != Utility.compare(object.linkTo, last.linkTo)) { processAll = true; shreddedWriter.processLinkTo(object.linkTo); }
        shreddedWriter.processTuple(object.anchor, object.freq, object.linkFrom);
        last = object;
      }

      public void close() throws IOException {
        shreddedWriter.close();
      }

      public Class<AnchorText> getInputClass() {
        return AnchorText.class;
      }
    }
  }
  
  /**
   * Sorts by linkTo, then anchor, both ascending. Anchor runs nest inside linkTo runs, and each
   * record keeps freq and linkFrom.
   */
  public static class LinkToAnchorOrder implements Order<AnchorText> {
    /**
     * Adds the hashes of linkTo and anchor, the two fields lessThan compares.
     */
    public int hash(AnchorText object) {
      int h = 0;
      h += Utility.hash(object.linkTo);
      h += Utility.hash(object.anchor);
      return h;
    }
    
    /**
     * Reverses both levels: linkTo descending, then anchor descending.
     */
    public Comparator<AnchorText> greaterThan() {
      return new Comparator<AnchorText>() {
        public int compare(AnchorText one, AnchorText two) {
          int result = 0;
          result = Utility.compare(one.linkTo, two.linkTo);
          if(result != 0) { return -result; }
          result = Utility.compare(one.anchor, two.anchor);
          if(result != 0) { return -result; }
          return -result;
        }
      };
    }

    /**
     * linkTo ascending, then anchor ascending; freq and linkFrom are ignored.
     */
    public Comparator<AnchorText> lessThan() {
      return new Comparator<AnchorText>() {
        public int compare(AnchorText one, AnchorText two) {
          int result = 0;
          result = Utility.compare(one.linkTo, two.linkTo);
          if(result != 0) { return result; }
          result = Utility.compare(one.anchor, two.anchor);
          if(result != 0) { return result; }
          return result;
        }
      };
    }

    public TypeReader<AnchorText> orderedReader(ArrayInput input) {
      return new ShreddedReader(input);
    }
    
    public TypeReader<AnchorText> orderedReader(ArrayInput input, int bufferSize) {
      return new ShreddedReader(input, bufferSize);
    }

    public OrderedWriter<AnchorText> orderedWriter(ArrayOutput output) {
      ShreddedWriter shreddedWriter = new ShreddedWriter(output);
      OrderedWriterClass tupleWriter = new OrderedWriterClass(shreddedWriter);
      return tupleWriter;
    }
    
    public ReaderSource<AnchorText> orderedCombiner(Collection<TypeReader<AnchorText>> inputs, boolean closeOnExit) {
      ArrayList<ShreddedReader> shreddedReaders = new ArrayList();
      TypeReader<AnchorText> input;
      for(Iterator i = inputs.iterator(); i.hasNext(); ) {
        input = (TypeReader<AnchorText>) i.next();
        shreddedReaders.add( (ShreddedReader) input);
      }
      return new ShreddedCombiner(shreddedReaders, closeOnExit);
    }
    
    public AnchorText clone(AnchorText object) {
      AnchorText result = new AnchorText();
      if (object == null) return result;
      result.anchor = object.anchor;
      result.linkTo = object.linkTo;
      result.freq = object.freq;
      result.linkFrom = object.linkFrom;
      return result;
    }

    public Class<AnchorText> getOrderedClass() {
      return AnchorText.class;
    }

    public String[] getOrderSpec() {
      return new String[] { "+linkTo", "+anchor" };
    }
    
    public static String getSpecString() {
      return "+linkTo +anchor";
    }

    public static interface ShreddedSource extends Step {
    }
    
    /**
     * processLinkTo opens a run, processAnchor opens an anchor run inside it, and processTuple
     * carries freq and linkFrom.
     */
    public static interface ShreddedProcessor extends Step {
      public void processLinkTo(String linkTo) throws IOException;
      public void processAnchor(String anchor) throws IOException;
      public void processTuple(long freq, String linkFrom) throws IOException;
      public void close() throws IOException;
    }

    
    public static class TupleShredder implements Processor {
      AnchorText last = null;
      public ShreddedProcessor processor;
    
      public TupleShredder(ShreddedProcessor processor) {
        this.processor = processor;
      }
    
      public AnchorText clone(AnchorText object) {
        AnchorText result = new AnchorText();
        if (object == null) return result;
        result.anchor = object.anchor;
        result.linkTo = object.linkTo;
        result.freq = object.freq;
        result.linkFrom = object.linkFrom;
        return result;
      }

      /**
       * A changed linkTo forces the anchor out too. For example, (p,a) followed by (q,a) gives
       * processLinkTo(q) and processAnchor(a).
       */
      public void process(AnchorText object) throws IOException {
        boolean wrote = false;
        if (last == null || Utility.compare(last.linkTo, object.linkTo) != 0 || wrote) { processor.processLinkTo(object.linkTo); wrote=true; }
        if (last == null || Utility.compare(last.anchor, object.anchor) != 0 || wrote) { processor.processAnchor(object.anchor); wrote=true; }
        processor.processTuple(object.freq, object.linkFrom);
        last = object;
      }
      
      public Class<AnchorText> getInputClass() {
        return AnchorText.class;
      }
      
      public void close() throws IOException {
        processor.close();
      }
    }
    
    /**
     * Holds linkTo and anchor in last and emits a copy completed by each processTuple.
     */
    public static class TupleUnshredder implements ShreddedProcessor {
      AnchorText last = new AnchorText();
      public org.evtemex.tupleflow.Processor<AnchorText> processor;

      public TupleUnshredder(Processor processor) {
        this.processor = processor;
      }

      public TupleUnshredder(org.evtemex.tupleflow.Processor<AnchorText> processor) {
        this.processor = processor;
      }

      public AnchorText clone(AnchorText object) {
        AnchorText result = new AnchorText();
        if (object == null) return result;
        result.anchor = object.anchor;
        result.linkTo = object.linkTo;
        result.freq = object.freq;
        result.linkFrom = object.linkFrom;
        return result;
      }

      public void processLinkTo(String linkTo) throws IOException {
        last.linkTo = linkTo;
      }

      public void processAnchor(String anchor) throws IOException {
        last.anchor = anchor;
      }

      public void processTuple(long freq, String linkFrom) throws IOException {
        last.freq = freq;
        last.linkFrom = linkFrom;
        processor.process(clone(last));
      }

      public void close() throws IOException {
        processor.close();
      }
    }

    /**
     * Drops repeated linkTo and anchor announcements; a forwarded linkTo re-arms anchor so that an
     * equal anchor under a new linkTo still passes.
     */
    public static class DuplicateEliminator implements ShreddedProcessor {
      public ShreddedProcessor processor;
      AnchorText last = new AnchorText();
      boolean linkToProcess = true;
      boolean anchorProcess = true;

      public DuplicateEliminator() {
      }

      public DuplicateEliminator(ShreddedProcessor processor) {
        this.processor = processor;
      }

      public void setShreddedProcessor(ShreddedProcessor processor) {
        this.processor = processor;
      }

      /**
       * Example: linkTo p with anchor a, then linkTo q with anchor a. The second a is forwarded
       * because resetAnchor ran when q was forwarded.
       */
      public void processLinkTo(String linkTo) throws IOException {
        if (linkToProcess || Utility.compare(linkTo, last.linkTo) != 0) {
          last.linkTo = linkTo;
          processor.processLinkTo(linkTo);
          resetAnchor();
          linkToProcess = false;
        }
      }

      public void processAnchor(String anchor) throws IOException {
        if (anchorProcess || Utility.compare(anchor, last.anchor) != 0) {
          last.anchor = anchor;
          processor.processAnchor(anchor);
          anchorProcess = false;
        }
      }

      public void resetLinkTo() {
        linkToProcess = true;
        resetAnchor();
      }

      public void resetAnchor() {
        anchorProcess = true;
      }

      public void processTuple(long freq, String linkFrom) throws IOException {
        processor.processTuple(freq, linkFrom);
      }

      public void close() throws IOException {
        processor.close();
      }
    }
    
    /**
     * Decodes linkTo headers, anchor headers nested inside them, and freq and linkFrom for each
     * record.
     */
    public static class ShreddedReader implements Step, Comparable<ShreddedReader>, TypeReader<AnchorText>, ShreddedSource {
      public ShreddedProcessor processor;
      ShreddedBuffer buffer;
      AnchorText last = new AnchorText();
      long updateLinkToCount = -1;
      long updateAnchorCount = -1;
      long tupleCount = 0;
      long bufferStartCount = 0;
      ArrayInput input;

      public ShreddedReader(ArrayInput input) {
        this.input = input;
        this.buffer = new ShreddedBuffer();
      }
      
      public ShreddedReader(ArrayInput input, int bufferSize) {
        this.input = input;
        this.buffer = new ShreddedBuffer(bufferSize);
      }
      
      /**
       * Orders readers by current linkTo, then current anchor; exhausted buffers sort first.
       */
      final public int compareTo(ShreddedReader other) {
        ShreddedBuffer otherBuffer = other.getBuffer();

        if (buffer.isAtEnd() && otherBuffer.isAtEnd()) {
          return 0;
        } else if (buffer.isAtEnd()) {
          return -1;
        } else if (otherBuffer.isAtEnd()) {
          return 1;
        }

        int result = 0;
        result = Utility.compare(buffer.getLinkTo(), otherBuffer.getLinkTo());
        if(result != 0) { return result; }
        result = Utility.compare(buffer.getAnchor(), otherBuffer.getAnchor());
        if(result != 0) { return result; }
        return result;
      }
              
      final public ShreddedBuffer getBuffer() {
        return buffer;
      }
      
      final public AnchorText read() throws IOException {
        AnchorText result;
        
        if (buffer.isAtEnd()) {
          fill();
          if (buffer.isAtEnd()) {
            return null;
          }
        }
        
        assert(!buffer.isAtEnd());
        result = new AnchorText();
        result.linkTo = buffer.getLinkTo();
        result.anchor = buffer.getAnchor();
        result.freq = buffer.getFreq();
        result.linkFrom = buffer.getLinkFrom();
          
        buffer.incrementTuple();
        buffer.autoIncrementLinkTo();
        buffer.autoIncrementAnchor();
        
        return result;
      }
      
      /**
       * Refills the batch, re-seeding the linkTo and anchor runs that continue past the boundary
       * before decoding new records.
       */
      final public void fill() throws IOException {
        try {
          buffer.reset();

          if (tupleCount != 0) {
            if (updateLinkToCount - tupleCount > 0) {
              buffer.linkTos.add(last.linkTo);
              buffer.linkToTupleIdx.add((int) (updateLinkToCount - tupleCount));
            }
            if (updateAnchorCount - tupleCount > 0) {
              buffer.anchors.add(last.anchor);
              buffer.anchorTupleIdx.add((int) (updateAnchorCount - tupleCount));
            }
            bufferStartCount = tupleCount;
          }
          
          while (true) {
            if (buffer.isFull()) break;
            
            // updateAnchor checks linkTo first whenever an anchor header is due, so one call per
            // record reads every header in stream order.
            updateAnchor();
            buffer.processTuple(input.readLong(), input.readString());
            tupleCount += 1;
          } 
        } catch (EOFException e) {
          // continue with whatever is in the buffer
        }
      }
      
      final public void updateLinkTo() throws IOException {
        if (updateLinkToCount > tupleCount) return;
         
        last.linkTo = input.readString();  
        updateLinkToCount = tupleCount + input.readInt();  
        buffer.processLinkTo(last.linkTo);
      }

      /**
       * Trace for p,3; a,2; 1,f; 2,g; b,1; 3,h: record 0 reads p and a, record 1 reads nothing,
       * and record 2 reads b.
       */
      final public void updateAnchor() throws IOException {
        if (updateAnchorCount > tupleCount) return;
         
        updateLinkTo();  
        last.anchor = input.readString();  
        updateAnchorCount = tupleCount + input.readInt();  
        buffer.processAnchor(last.anchor);
      }

      /**
       * Pushes all batches to the processor with no bound and closes it once a fill yields
       * nothing.
       */
      public void run() throws IOException {
        while (true) {
          fill();
          if (buffer.isAtEnd()) {
            processor.close();
            return;
          } else {
            buffer.copyUntil(null, processor);
          } 
        }
      }

      public void setProcessor(Step processor) throws IncompatibleProcessorException {
        if (processor instanceof ShreddedProcessor) {
          this.processor = new DuplicateEliminator( (ShreddedProcessor) processor );
        } else if (processor instanceof Processor) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (Processor) processor) );
        } else if (processor instanceof org.evtemex.tupleflow.Processor ) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (org.evtemex.tupleflow.Processor<AnchorText>) processor) );
        } else {
          throw new IncompatibleProcessorException(processor.getClass().getName() + " is not supported by " + getClass().getName());
        }
      }

      public Class<AnchorText> getOutputClass() {
        return AnchorText.class;
      }
    }
    
    /**
     * Merges readers sorted by linkTo and anchor into one ordered stream.
     */
    public static class ShreddedCombiner implements ReaderSource<AnchorText>, ShreddedSource {
      public ShreddedProcessor processor;
      Collection<ShreddedReader> readers;
      boolean closeOnExit = false;
      boolean uninitialized = true;
      PriorityQueue<ShreddedReader> queue = new PriorityQueue();

      public ShreddedCombiner(Collection<ShreddedReader> readers, boolean closeOnExit) {
        this.readers = readers;
        this.closeOnExit = closeOnExit;
      }

      public void setProcessor(Step processor) throws IncompatibleProcessorException {
        if (processor instanceof ShreddedProcessor) {
          this.processor = new DuplicateEliminator( (ShreddedProcessor) processor );
        } else if (processor instanceof Processor) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (Processor) processor) );
        } else if (processor instanceof org.evtemex.tupleflow.Processor ) {
          this.processor = new DuplicateEliminator( new TupleUnshredder( (org.evtemex.tupleflow.Processor<AnchorText>) processor) );
        } else {
          throw new IncompatibleProcessorException(processor.getClass().getName() + " is not supported by " + getClass().getName());
        }
      }

      public Class<AnchorText> getOutputClass() {
        return AnchorText.class;
      }

      public void initialize() throws IOException {
        Iterator<ShreddedReader> i = readers.iterator();
        while (i.hasNext()) {
          ShreddedReader reader = i.next();
          reader.fill();
          if (!reader.getBuffer().isAtEnd()) {
            queue.add(reader);
          }
        }
        uninitialized = false;
      }

      /**
       * Each turn copies from the top reader until its linkTo, or on an equal linkTo its anchor,
       * would sort after the runner-up's.
       */
      public void run() throws IOException {
        initialize();

        while (queue.size() > 0) {
          ShreddedReader top = queue.poll();
          ShreddedReader nextTop = null;
          ShreddedBuffer topBuffer;
          assert(!top.getBuffer().isAtEnd());

          if (queue.size() > 0) {
            topBuffer = queue.peek().getBuffer();
            assert(!topBuffer.isAtEnd());
          } else {
            topBuffer = null;
          }

          top.getBuffer().copyUntil(topBuffer, processor);
          if (top.getBuffer().isAtEnd()) {
            top.fill();
          }

          if (!top.getBuffer().isAtEnd()) {
            queue.add(top);
          }
        }
        
        if (closeOnExit) {
          processor.close();
        }
      }

      /**
       * Hands out one record per call from the reader whose current linkTo and anchor are
       * smallest.
       */
      public AnchorText read() throws IOException {
        if (uninitialized) {
          initialize();
        }

        AnchorText result = null;
        
        while (queue.size() > 0) {
          ShreddedReader top = queue.poll();
          result = top.read();
          
          if (result == null) {
            continue;

          } else {
            if (top.getBuffer().isAtEnd()) {
              top.fill();
            }
            queue.offer(top);
            break;
          }
        }
        
        return result;
      }
    }
    
    /**
     * Writes linkTo and count, then anchor and count, then freq and linkFrom per record. Example:
     * (p,a,1,f), (p,a,2,g), (p,b,3,h) become p,3; a,2; 1,f; 2,g; b,1; 3,h.
     */
    public static class ShreddedWriter implements ShreddedProcessor {
      ArrayOutput output;
      ShreddedBuffer buffer = new ShreddedBuffer();
      String lastLinkTo;
      String lastAnchor;
      boolean lastFlush = false;

      public ShreddedWriter(ArrayOutput output) {
        this.output = output;
      }

      public void close() throws IOException {
        flush();
      }

      public void processLinkTo(String linkTo) {
        lastLinkTo = linkTo;
        buffer.processLinkTo(linkTo);
      }

      public void processAnchor(String anchor) {
        lastAnchor = anchor;
        buffer.processAnchor(anchor);
      }

      /**
       * After a flush, linkTo and anchor are re-added from the last announced values if missing,
       * so the new batch has both headers before its first record.
       */
      final public void processTuple(long freq, String linkFrom) throws IOException {
        if (lastFlush) {
          if (buffer.linkTos.size() == 0) {
            buffer.processLinkTo(lastLinkTo);
          }
          if (buffer.anchors.size() == 0) {
            buffer.processAnchor(lastAnchor);
          }
          lastFlush = false;
        }
        buffer.processTuple(freq, linkFrom);
        if (buffer.isFull()) {
          flush();
        }
      }

      final public void flushTuples(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          output.writeLong(buffer.getFreq());
          output.writeString(buffer.getLinkFrom());

          buffer.incrementTuple();
        }
      }

      /**
       * Outer level: for each linkTo run, writes the value and length, then its anchor runs, which
       * must end exactly at the linkTo run's end.
       */
      final public void flushLinkTo(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          int blockEnd = buffer.getLinkToEndIndex();
          int length = blockEnd - buffer.getReadIndex();

          output.writeString(buffer.getLinkTo());

          output.writeInt(length);
          buffer.incrementLinkTo();
          
          flushAnchor(blockEnd);
          assert(blockEnd == buffer.getReadIndex());
        }
      }

      /**
       * Inner level: for each anchor run within endIndex, writes the value and length, then each
       * record's freq and linkFrom.
       */
      final public void flushAnchor(int endIndex) throws IOException {
        while (buffer.getReadIndex() < endIndex) {
          int blockEnd = buffer.getAnchorEndIndex();
          int length = blockEnd - buffer.getReadIndex();

          output.writeString(buffer.getAnchor());

          output.writeInt(length);
          buffer.incrementAnchor();
          
          flushTuples(blockEnd);
          assert(blockEnd == buffer.getReadIndex());
        }
      }

      /**
       * Writes from the outermost key down and resets the buffer for the next batch.
       */
      public void flush() throws IOException {
        flushLinkTo(buffer.getWriteIndex());
        buffer.reset();
        lastFlush = true;
      }

    }

    /**
     * Batch with two run-grouped keys, linkTo and anchor, each with value, start and read-index
     * bookkeeping; freq and linkFrom are per-record arrays.
     */
    public static class ShreddedBuffer {
      ArrayList<String> linkTos = new ArrayList();
      ArrayList<String> anchors = new ArrayList();
      ArrayList<Integer> linkToTupleIdx = new ArrayList();
      ArrayList<Integer> anchorTupleIdx = new ArrayList();
      int linkToReadIdx = 0;
      int anchorReadIdx = 0;

      long freqs[];

      String linkFroms[];

      int writeTupleIndex = 0;
      int readTupleIndex = 0;
      int batchSize;
              
      public ShreddedBuffer(int batchSize) {
        this.batchSize = batchSize;
        this.freqs = new long[batchSize];
        this.linkFroms = new String[batchSize];
      }

      public ShreddedBuffer() {
        this(10000);
      }

      public void processLinkTo(String linkTo) {
        linkTos.add(linkTo);
        linkToTupleIdx.add(writeTupleIndex);
      }

      public void processAnchor(String anchor) {
        anchors.add(anchor);
        anchorTupleIdx.add(writeTupleIndex);
      }

      /**
       * Requires both a linkTo and an anchor announced in this batch before the record is stored.
       */
      public void processTuple(long freq, String linkFrom) {
        assert(linkTos.size() > 0);
        assert(anchors.size() > 0);
        freqs[writeTupleIndex] = freq;
        linkFroms[writeTupleIndex] = linkFrom;
        writeTupleIndex += 1;
      }
      
      public void resetData() {
        linkTos.clear();
        anchors.clear();
        linkToTupleIdx.clear();
        anchorTupleIdx.clear();
        writeTupleIndex = 0;
      }
      
      public void resetRead() {
        readTupleIndex = 0;
        linkToReadIdx = 0;
        anchorReadIdx = 0;
      }
      
      public void reset() {
        resetData();
        resetRead();
      }

      public boolean isFull() {
        return (writeTupleIndex >= batchSize);
      }
      
      public boolean isEmpty() {
        return (writeTupleIndex == 0);
      }
      
      public boolean isAtEnd() {
        return (readTupleIndex >= writeTupleIndex);
      }
      
      public void incrementLinkTo() {
        linkToReadIdx += 1;
      }

      /**
       * Keeps linkToReadIdx on the run that contains the read position without moving past the
       * last run once the batch is drained.
       */
      public void autoIncrementLinkTo() {
        while (readTupleIndex >= getLinkToEndIndex() && readTupleIndex < writeTupleIndex) {
          linkToReadIdx += 1;
        }
      }
      
      public void incrementAnchor() {
        anchorReadIdx += 1;
      }

      public void autoIncrementAnchor() {
        while (readTupleIndex >= getAnchorEndIndex() && readTupleIndex < writeTupleIndex) {
          anchorReadIdx += 1;
        }
      }
      
      public void incrementTuple() {
        readTupleIndex += 1;
      }
      
      public int getLinkToEndIndex() {
        if (linkToReadIdx + 1 >= linkToTupleIdx.size()) {
          return writeTupleIndex;
        } else {
          return linkToTupleIdx.get(linkToReadIdx + 1);
        }
      }
      
      /**
       * End of the current anchor run: the next recorded anchor start, or writeTupleIndex.
       */
      public int getAnchorEndIndex() {
        if (anchorReadIdx + 1 >= anchorTupleIdx.size()) {
          return writeTupleIndex;
        } else {
          return anchorTupleIdx.get(anchorReadIdx + 1);
        }
      }
      
      public int getReadIndex() {
        return readTupleIndex;
      }
      
      public int getWriteIndex() {
        return writeTupleIndex;
      }
      
      public String getLinkTo() {
        assert(readTupleIndex < writeTupleIndex);
        assert(linkToReadIdx < linkTos.size());
        return linkTos.get(linkToReadIdx);
      }
      
      public String getAnchor() {
        assert(readTupleIndex < writeTupleIndex);
        assert(anchorReadIdx < anchors.size());
        return anchors.get(anchorReadIdx);
      }
      
      public long getFreq() {
        assert(readTupleIndex < writeTupleIndex);
        return freqs[readTupleIndex];
      }

      public String getLinkFrom() {
        assert(readTupleIndex < writeTupleIndex);
        return linkFroms[readTupleIndex];
      }

      public void copyTuples(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processTuple(getFreq(), getLinkFrom());
          incrementTuple();
        }
      }

      /**
       * Copies whole linkTo runs up to endIndex, each followed by all its anchor runs.
       */
      public void copyUntilIndexLinkTo(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processLinkTo( getLinkTo() );
          assert(getLinkToEndIndex() <= endIndex);
          copyUntilIndexAnchor(getLinkToEndIndex(), processor);
          incrementLinkTo();
        }
      }

      public void copyUntilIndexAnchor(int endIndex, ShreddedProcessor processor) throws IOException {
        while (getReadIndex() < endIndex) {
          processor.processAnchor( getAnchor() );
          assert(getAnchorEndIndex() <= endIndex);
          copyTuples(getAnchorEndIndex(), processor);
          incrementAnchor();
        }
      }

      /**
       * Top merge level. A smaller linkTo is copied whole, an equal one descends to
       * copyUntilAnchor, and a greater one ends the turn.
       */
      public void copyUntilLinkTo(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        while (!isAtEnd()) {
          if (buffer != null) {
            assert(!buffer.isAtEnd());
            int compare = (Utility.compare(getLinkTo(), buffer.getLinkTo()));
            if (compare > 0) {
              return;
            } else {
              processor.processLinkTo(getLinkTo());
            }

            if (compare < 0) {
              copyUntilIndexAnchor(getLinkToEndIndex(), processor);
            } else if (compare == 0) {
              copyUntilAnchor(buffer, processor);
              autoIncrementLinkTo();
              return;
            } 
          } else {
            processor.processLinkTo(getLinkTo());
            copyUntilIndexAnchor( getLinkToEndIndex(), processor);
          }

          incrementLinkTo();
        }
      }

      /**
       * Copies anchor runs under the current linkTo while they do not sort after the bound's
       * anchor, ties included, and then stops at the end of the linkTo run.
       */
      public void copyUntilAnchor(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        while (!isAtEnd()) {
          if (buffer != null) {
            assert(!buffer.isAtEnd());
            int compare = (Utility.compare(getAnchor(), buffer.getAnchor()));
            if (compare > 0) {
              return;
            } else {
              processor.processAnchor(getAnchor());
              copyTuples(getAnchorEndIndex(), processor);
            }
          } else {
            processor.processAnchor(getAnchor());
            copyTuples(getAnchorEndIndex(), processor);
          }

          incrementAnchor();
          if (getLinkToEndIndex() <= readTupleIndex) {
            // already advanced.
            break;
          }
        }
      }

      public void copyUntil(ShreddedBuffer buffer, ShreddedProcessor processor) throws IOException {
        copyUntilLinkTo(buffer, processor);
      }
    }

    public static class OrderedWriterClass extends OrderedWriter<AnchorText> {
      AnchorText last = null;
      ShreddedWriter shreddedWriter = null;

      public OrderedWriterClass(ShreddedWriter shreddedWriter) {
        this.shreddedWriter = shreddedWriter;
      }

      /**
       * Announces linkTo and anchor only on change, forcing anchor after any linkTo change, then
       * passes freq and linkFrom. The object is kept by reference, so each call needs its own
       * instance.
       */
      public void process(AnchorText object) throws IOException {
        boolean processAll = false;
        if (processAll || last == null || 0 != Utility.compare(object.linkTo, last.linkTo)) { processAll = true; shreddedWriter.processLinkTo(object.linkTo); }
        if (processAll || last == null || 0 != Utility.compare(object.anchor, last.anchor)) { processAll = true; shreddedWriter.processAnchor(object.anchor); }
        shreddedWriter.processTuple(object.freq, object.linkFrom);
        last = object;
      }

      public void close() throws IOException {
        shreddedWriter.close();
      }

      public Class<AnchorText> getInputClass() {
        return AnchorText.class;
      }
    }
  }
  
}
