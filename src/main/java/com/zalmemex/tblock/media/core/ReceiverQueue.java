/*
 * Buffers AudioFrame objects between producers and consumers on top of a ConcurrentLinkedQueue.
 * add stores a frame and wakes one thread blocked in take, which waits on the same monitor until
 * the queue is non-empty. poll, peek and size never block. offer and remove bypass the monitor, so
 * a frame added through offer does not wake a waiting take.
 */
package com.zalmemex.tblock.media.core;

import com.zalmemex.tblock.android.util.Logger;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReceiverQueue {
    private String name;
    private ConcurrentLinkedQueue queue;
    
    public ReceiverQueue() {
        name = "";
        queue = new ConcurrentLinkedQueue();
        if(queue == null)
        {    throw new RuntimeException();
        }
    }
    
    /**
     * The name appears only in log messages.
     */
    public ReceiverQueue(String name)
    {    this.name = "";
        if(Logger.isDebugEnabled())
        {    Logger.debug(this.getClass().getSimpleName(), "new ReceiverQueue :" + name);
        }
        queue = new ConcurrentLinkedQueue();
        if(queue == null)
        {    throw new RuntimeException();
        }
        this.name = name;
    }
    
    public synchronized AudioFrame poll()
    {    return (AudioFrame)queue.poll();
    }
    
    public synchronized boolean add(AudioFrame aframe)
    {    queue.add(aframe);
        notify();
        return true;
    }
    
    /**
     * After clearing, it polls once and clears again if a frame was found, which drops that frame.
     * A frame added through offer at the same moment can still arrive between these steps, since
     * offer does not take the monitor.
     */
    public synchronized void clear()
    {    queue.clear();
        if(queue.poll() != null)
        {    queue.clear();
            if(Logger.isDebugEnabled())
            {    Logger.debug(this.getClass().getSimpleName(), "clear fail?? : " + name);
            }
        }
    }

    public void offer (AudioFrame af){
    
        queue.offer(af);
    }
    
    
    public void remove(AudioFrame af){    
        queue.remove(af);
    }

    public Object[] toArray (){                
        return queue.toArray();
    }


    /**
     * Loops rather than waiting once, because wait can return spuriously and the queue is checked
     * again after every wake. An interrupt returns null, so callers must treat null as a signal to
     * stop.
     */
    public synchronized AudioFrame take()
    {    do{
            if (!queue.isEmpty()) {
                break;
            }

            try {
                wait();
            } catch(InterruptedException ex) {
                if(Logger.isDebugEnabled())
                    Logger.debug(this.getClass().getSimpleName(), Thread.currentThread().getName() + " : " + this.getClass().getSimpleName() + " : this.queue waiting error");
                return null;
            }
        } while(true);
        return (AudioFrame)queue.poll();
    }
    
    public int size()
    {    return queue.size();
    }
    
    /**
     * Finds the newest frame by draining the whole queue into a list and adding the frames back in
     * the same order, so the cost grows with the queue length. Returns null when the queue is
     * empty. A frame offered during the drain ends up ahead of the re-added frames.
     */
    public synchronized AudioFrame peekLast(){
        LinkedList<AudioFrame> tmp  = new LinkedList<AudioFrame>(); 
        AudioFrame lasItem = null;
        
        while(true){
            try{     
                AudioFrame  item = (AudioFrame) queue.poll();
                if(item == null)
                    break;
                tmp.add(item);
                lasItem = item;
            }
            catch(Exception e) {
                break;
            }
            
        }

        while (true){
            AudioFrame  item = (AudioFrame)  tmp.poll();
            if(item == null)
                break;
            queue.add(item);
        }
        
        return lasItem;
    }

    /**
     * Returns the oldest frame without removing it, or null when the queue is empty.
     */
    public AudioFrame peek(){
        try{
            Object item = queue.peek();
            if (item != null )
                return (AudioFrame) item;
        }
        catch(Exception e) {
            return null;
        }
        return null;
    }
}
