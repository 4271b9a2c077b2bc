/*
 * Wraps a MelodyComposer: note and length arrays are appended to the composer, which yields a
 * Melody that playMelody restarts after stopping any current playback.
 */
package angel;

import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

class MelodyPlayer
{
	private Melody melody;
	private MelodyComposer composer;
	
	public MelodyPlayer()
	{
		melody = null;
		composer = null;
	}
	
	public void setComposer(MelodyComposer composer)
	{
		this.composer = composer;
		resetComposer();
		melody = buildMelody();
	}

	public void setNotes(int notes[], int lengths[])
	{
		if(composer == null)
			composer = new MelodyComposer();
		resetComposer();
		try
		{
			// lengths needs at least notes.length entries, paired by index.
			for(int i = 0; i < notes.length; i++)
				composer.appendNote(notes[i], lengths[i]);

		}
		catch(Exception e)
		{
			// A failed append leaves melody unchanged, so the previous melody still plays.
			return;
		}
		// Every successful setNotes resets the tempo to 120 BPM, overriding an earlier setTempo.
		setTempo(120);
		melody = buildMelody();
	}

	private Melody buildMelody()
	{
		return composer.getMelody();
	}

	public void playMelody()
	{
		if(melody != null)
		{
			stopPlayback();
			melody.play();
		}
	}

	public void setTempo(int bpm)
	{
		// Needs a composer first, from setComposer or setNotes.
		composer.setBPM(bpm);
	}

	private void resetComposer()
	{
		composer.resetMelody();
	}

	public void stopPlayback()
	{
		Melody.stop();
	}
}
