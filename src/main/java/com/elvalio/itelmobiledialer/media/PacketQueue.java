package com.elvalio.itelmobiledialer.media;

import java.io.Serializable;

/**
 * Fixed ring of preallocated PacketBuffers. firstIndex is the read position and lastIndex the
 * write position; equal indices mean empty.
 */
public class PacketQueue implements Serializable
{
	private static final long serialVersionUID = -7652859439130948553L;
	private PacketBuffer[] queue; 
	private int size; 
	private int firstIndex; 
	private int lastIndex; 
	private int[] seqList;
	private int jitter;
	private boolean waiting;

	
	public PacketQueue(int queueSize, int packetSize) 
	{ 		 
		size = queueSize; 
		seqList = new int[queueSize];
		queue = new PacketBuffer[size];
		
		//creating packet buffers
		for(int i=0; i < size; i++) {
			queue[i] = new PacketBuffer(packetSize); 
		}
		
		lastIndex = 0; 
		firstIndex = 0;
		jitter = 1;
		waiting = false; 
	} 
	
	public PacketQueue(int queueSize, int packetSize, int jitterSize) 
	{ 		 
		size = queueSize; 
		seqList = new int[queueSize];
		queue = new PacketBuffer[size];
		
		//creating packet buffers
		for(int i=0; i < size; i++) {
			queue[i] = new PacketBuffer(packetSize); 
		}
		
		lastIndex = 0; 
		firstIndex = 0;
		jitter = jitterSize;
		waiting = false; 
	} 
	
	public synchronized void addToTail(PacketBuffer buffer) {
		// Steps the read position back one slot and stores the buffer there, so it is the next one
		// dequeued.
		firstIndex = ((firstIndex - 1 + size) % size);
		if(waiting && !isEmpty()) { 
			waiting = false; 
			notify();
		}
		queue[firstIndex] = buffer;
	}
	
	public synchronized void deleteLast(){
		lastIndex = ((lastIndex - 1 + size) % size);
	}
	
	public synchronized PacketBuffer dequeue() 
	{//removes front element from queue and returns it
		
		while(isEmpty()) { 
			waiting = true;
			
			try { 
				wait(); 
			} 
			catch(InterruptedException intExp) {
				intExp.printStackTrace();
				return null;
			}
		} 

		PacketBuffer packet = queue[firstIndex];//get front element
		firstIndex = ((firstIndex + 1) % size);//increase firstIndex position

		return packet; 
	} 

	public synchronized PacketBuffer enqueue()//returns a free PacketBuffer element
	{ 
		lastIndex = ((lastIndex + 1) % size); 

		// A blocked reader is woken only once at least jitter packets are buffered. For example,
		// with jitter 3 playback waits for three packets.
		if(waiting && !isEmpty() && shouldNotify(jitter)) { 
			waiting = false; 
			notify();
		}

		// When full, the read position jumps just past the write position, so the oldest packet is
		// overwritten instead of blocking.
		if(isFull()) { 		 
			firstIndex = ((lastIndex + 1) % size);
		} 
		
		return queue[lastIndex]; 
	} 	
	
	public boolean isEmpty() {//if the queue is empty
		return (lastIndex == firstIndex);
	}
	
	public boolean isFull() {//if the queue is full
		
		int temp = lastIndex - firstIndex;
		
		// -1 covers the wrapped layout and size-1 the unwrapped one. In both cases only one free
		// slot is left.
		if ( (temp == -1) || temp == (size-1) ) {
			return true;
		}
		return false;
	}
	
	public boolean shouldNotify(int jitter){
		// Adding size before % keeps the count non-negative after a wrap. For example, size 10,
		// first 8, last 2 gives 4.
		return (((lastIndex - firstIndex) + size) % size) >= jitter;
	}
	
	public boolean isUniqueSequence(int seq){	
		// Slots are chosen by seq % size, so seq and seq+size share a slot and only the latest is
		// remembered. seq must be non-negative.
		if(seqList[seq%size] == seq) 
			return false;
		
		seqList[seq%size] = seq;
		
		return true;
	}
	
	public synchronized void reorder()
	{ 
		// This is a single pass, so a packet with a high sequence can move far toward the tail, but a
		// low one moves back only one slot.
		int compareIndex = 0, sortIndex = 0;
		PacketBuffer temp; 
		
		// single pass swapping neighbouring packets that are out of order
		for( sortIndex = firstIndex; ( lastIndex > firstIndex && sortIndex < lastIndex - 1 ) || ( lastIndex < firstIndex && sortIndex < lastIndex + size - 1); 
				sortIndex++) {
		
			compareIndex = ( sortIndex + 1 ) % size; 

			if(queue[sortIndex%size].getSequence() > queue[compareIndex].getSequence()) { 
				temp = queue[sortIndex%size]; 
				queue[sortIndex%size] = queue[compareIndex]; 
				queue[compareIndex] = temp; 
			}
			
		} //for
	
	}
	
	/**
	 * Clears only the duplicate history, not the buffered packets. After a reset, seq 0 reads as
	 * already seen.
	 */
	public void reset(){
		for(int i=0; i < seqList.length; i++){
			seqList[i]=0;
		}
	}
}
