package angel;

import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

class MelodyPlayer
{
	private Melody m;
	private MelodyComposer composer;
	
	public MelodyPlayer()
	{
		m = null;
		composer = null;
	}
	
	public void setComposer(MelodyComposer composer)
	{
		this.composer = composer;
		resetComposer();
		m = buildMelody();
	}

	public void playNotes(int notes[], int lengths[])
	{
		// The composer is created lazily and reused, so each call clears its earlier notes first.
		if(composer == null)
			composer = new MelodyComposer();
		resetComposer();
		try
		{
			// lengths must be at least as long as notes or the loop throws.
			for(int i = 0; i < notes.length; i++)
				composer.appendNote(notes[i], lengths[i]);

		}
		catch(Exception e)
		{
			// A failed append leaves m unchanged, so the previous melody still plays.
			return;
		}
		setTempo(120);
		m = buildMelody();
	}

	private Melody buildMelody()
	{
		return composer.getMelody();
	}

	public void playMelody()
	{
		if(m != null)
		{
			// Melody.stop is static, so any melody already sounding is cut before this one starts.
			stopPlayback();
			m.play();
		}
	}

	public void setTempo(int bpm)
	{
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
