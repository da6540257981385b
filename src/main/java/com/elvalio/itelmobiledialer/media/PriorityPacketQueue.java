/*
 * Hands packets from a producer calling enqueue to a consumer blocking in dequeue, ordered by
 * sequence, with at most size entries. The waiting flag records a blocked consumer, and enqueue
 * calls notify only once enough packets are queued. isUniqueSequence keeps a duplicate table apart
 * from the heap.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import java.io.Serializable;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Heap ordered by getSequence, with the lowest sequence dequeued first. enqueue caps it at size entries.
 */
public class PriorityPacketQueue implements Serializable
{
	private static final long serialVersionUID = -7652859439130948553L;

	private int size; 
	/**
	 * Slot seq % size holds the last sequence seen there. With size 20, 25 fills slot 5, a second
	 * 25 reads as a duplicate, and 45 replaces it.
	 */
	private int[] seqList;
	private int jitter;
	private boolean waiting;
	private PriorityQueue<PacketBuffer> queue; 
	
	public PriorityPacketQueue(int queueSize, int packetSize, int jitterSize) 
	{ 		 
		size = queueSize; 
		seqList = new int[queueSize];
		queue = new PriorityQueue<PacketBuffer>(size, new Comparator(){

			@Override
			public int compare(Object lhs, Object rhs) {
				PacketBuffer left = (PacketBuffer)lhs;
				PacketBuffer right = (PacketBuffer)rhs;
				
				// The subtraction gives ascending order by sequence.
				return left.getSequence() - right.getSequence();
			}
			
		});

		jitter = jitterSize;
		waiting = false;
		Log.d("PriorityPacketQueue", "initializing queue with size: "+size+" and jitter: " +jitter);
	} 
	
	public PriorityPacketQueue(int queueSize, int packetSize) 
	{ 		 
		size = queueSize; 
		seqList = new int[queueSize];
		queue = new PriorityQueue<PacketBuffer>(size, new Comparator(){

			@Override
			public int compare(Object lhs, Object rhs) {
				PacketBuffer left = (PacketBuffer)lhs;
				PacketBuffer right = (PacketBuffer)rhs;
				
				return left.getSequence() - right.getSequence();
			}
			
		});

		jitter = 1;
		waiting = false; 
	} 
	
	public synchronized void addToTail(PacketBuffer buffer) {
		enqueue(buffer);
	}
	
	public int getSize(){
		return queue.size();
	}
	
	public synchronized PacketBuffer dequeue() 
	{ 
		// Waits only once; after a wake-up poll returns null if the queue is still empty.
		if(isEmpty()) { 
			waiting = true;
			
			try { 
				wait(); 
			} 
			catch(InterruptedException intExp) {
				intExp.printStackTrace();
			}
		} 

		return queue.poll();
	} 

	public synchronized void enqueue(PacketBuffer buffer)
	{ 
		// The size is checked before the add, so the new packet is not counted. With jitter 3, a
		// waiting consumer wakes when the fourth packet arrives; with an empty queue even jitter 1
		// needs a second packet.
		if(waiting && !isEmpty() && shouldNotify(jitter)) { 
			waiting = false; 
			notify();
		}

		// remove() drops the head, which is the lowest sequence, not the oldest arrival.
		if(isFull()) { 		 
			queue.remove();
		} 
		
		queue.add(buffer);
	} 
	
	public boolean isEmpty() {//if the queue is empty
		return queue.size() == 0;
	}
	
	public boolean isFull() {//if the queue is full
		
		return queue.size() >= size;
	}
	
	public boolean shouldNotify(int jitter){
		return queue.size() >= jitter;
	}
	
	/**
	 * Not synchronized, unlike enqueue and dequeue.
	 */
	public boolean isUniqueSequence(int seq){	
		if(seqList[seq%size] == seq) 
			return false;
		
		seqList[seq%size] = seq;
		
		return true;
	}
	
	public void reset(){
		for(int i=0; i < seqList.length; i++){
			seqList[i]=0;
		}
		
		queue.clear();
	}
}
